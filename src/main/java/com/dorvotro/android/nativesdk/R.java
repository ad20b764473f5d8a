package com.dorvotro.android.nativesdk;

public final class R  {
}
