package com.mivorio.dev872461.app995822;

import com.bumptech.glide.GlideBuilder;

import org.junit.Test;

/**
 * Example (README): applies GlideConfiguration to a builder and prints the decode format it sets.
 * Run: mvn -B -q test -Dtest=GlideConfigurationExample
 */
public class GlideConfigurationExample {

    @Test
    public void printDecodeFormat() {
        GlideBuilder builder = new GlideBuilder();
        System.out.println("decode format before: " + builder.g);
        new GlideConfiguration().a(builder);
        System.out.println("decode format after GlideConfiguration: " + builder.g);
    }
}
