package com.vungle.ads;

/** Stand-in for the Vungle SDK's BaseAdListener under its obfuscated name (named here only as a class). */
public interface m_2 {
}
