package com.vungle.ads;

/** Stand-in for the Vungle SDK's FullscreenAdListener under its obfuscated name (named here only as a class). */
public interface s_2 extends m_2 {
}
