/*
 * Declares an empty public final class with no fields or methods.
 */
package com.peltalia.ai.app;

public final class AliyunOneAuthPlugin$$ExternalSyntheticBackport0 {}
