package com.bumptech.glide;

/**
 * Has no members, so implementing it adds no methods.
 */
interface a<T> {
}
