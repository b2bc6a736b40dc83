package com.vungle.ads;

/** Stand-in for the Vungle SDK's RewardedAdListener under its obfuscated name (named here only as a class). */
public interface E_2 extends s_2 {
}
