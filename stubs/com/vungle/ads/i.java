package com.vungle.ads;

/** Stand-in for the Vungle SDK's BannerAdListener under its obfuscated name (named here only as a class). */
public interface i extends m_2 {
}
