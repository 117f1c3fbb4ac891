/*
 * Asks Glide's ManifestParser for the GlideModule classes declared in the app's manifest and
 * prints each class name. It then lets each module apply its options to a builder that prints
 * every decode format it is given. A run shows which module sets which format, and with no
 * declared modules it prints nothing.
 */
package com.mivorio.dev872461.app995822;

import android.content.Context;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Example (README): finds the Glide modules the manifest declares, as Glide does, applies each to a
 * builder and prints the decode format it sets. Run: mvn -B -q test -Dtest=GlideConfigurationExample
 */
@RunWith(RobolectricTestRunner.class)
public class GlideConfigurationExample {

    /** Glide's builder keeps the decode format private, so this one prints what it is given. */
    private static class PrintingBuilder extends GlideBuilder {
        PrintingBuilder(Context context) {
            super(context);
        }

        @Override
        public GlideBuilder setDecodeFormat(DecodeFormat decodeFormat) {
            // Prints first and then delegates, so the builder still keeps the format; returning
            // super's result keeps calls chainable.
            System.out.println("decode format set: " + decodeFormat);
            return super.setDecodeFormat(decodeFormat);
        }
    }

    @Test
    public void printDecodeFormat() {
        Context context = RuntimeEnvironment.getApplication();
        for (GlideModule module : new ManifestParser(context).parse()) {
            System.out.println("Glide module in the manifest: " + module.getClass().getSimpleName());
            module.applyOptions(context, new PrintingBuilder(context));
        }
    }
}
