/*
 * Declares an empty class with no fields or methods.
 */
package com.selbenia.korean.english.translator.app;

public class SplashAdManager {
}
