/*
 * Stand-in for the old banner ad SDK's AdRequest, which no registry serves. It carries nothing:
 * the stand-in AdView fetches no ads.
 */
package com.google.ads;

/**
 * The SDK class has setters for keywords and test devices; this one has none.
 */
public class AdRequest {
}
