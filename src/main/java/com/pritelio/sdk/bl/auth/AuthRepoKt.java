/*
 * Empty holder class with no fields or methods.
 */
package com.pritelio.sdk.bl.auth;

public final class AuthRepoKt {
}
