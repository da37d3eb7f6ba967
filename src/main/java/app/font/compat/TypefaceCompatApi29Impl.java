/*
 * Builds Typeface objects directly from the platform Font and FontFamily builders instead of
 * copying font data to temporary files. createFromFontInfo, for resource fonts, and
 * createFromFontFamilyFiles, for fonts opened by URI through the ContentResolver, follow one
 * pattern. Each entry becomes a Font, the first loaded Font starts the family, later ones are
 * added, and the requested style bits pick the style the Typeface matches. createFromResourceId
 * wraps a single resource font in a one-font family. A failure outside the per-entry IOException
 * handling makes a method return null, and the two methods that pick or stream fonts throw
 * instead.
 */
package app.font.compat;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.fonts.Font;
import android.graphics.fonts.FontFamily;
import android.graphics.fonts.FontStyle;
import android.os.CancellationSignal;
import android.os.ParcelFileDescriptor;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.IOException;
import java.io.InputStream;

public class TypefaceCompatApi29Impl extends TypefaceCompatBaseImpl {

    @Override
    public Typeface createFromFontInfo(Context context,
                                       FontResourcesParserCompat.FontFamilyFilesResourceEntry fonts,
                                       Resources resources,
                                       int style) {
        try {
            // Stays null until the first font loads, because FontFamily.Builder takes its first
            // font in the constructor and only later ones through addFont.
            FontFamily.Builder familyBuilder = null;
            for (FontResourcesParserCompat.FontFileResourceEntry entry : fonts.getEntries()) {
                // Only an IOException from loading this one entry is swallowed; a
                // RuntimeException, such as one thrown by addFont, escapes to the outer catch and
                // discards the whole family.
                try {
                    Font font = new Font.Builder(resources, entry.getResourceId())
                            .setWeight(entry.getWeight())
                            .setSlant(entry.isItalic() ? FontStyle.FONT_SLANT_ITALIC
                                    : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(entry.getTtcIndex())
                            .setFontVariationSettings(entry.getVariationSettings())
                            .build();
                    if (familyBuilder == null) {
                        familyBuilder = new FontFamily.Builder(font);
                    } else {
                        familyBuilder.addFont(font);
                    }
                } catch (IOException e) {
                    // skip fonts that cannot be loaded
                }
            }
            // No entry loaded, which includes an empty entry list, so there is no family to build.
            if (familyBuilder == null) {
                return null;
            }
            // Style bit 1 selects bold and bit 2 italic: style 3 gives weight 700 with italic
            // slant, and style 0 gives weight 400 upright.
            FontStyle fontStyle = new FontStyle(((style & 1) != 0)
                    ? FontStyle.FONT_WEIGHT_BOLD
                    : FontStyle.FONT_WEIGHT_NORMAL,
                    ((style & 2) != 0) ? FontStyle.FONT_SLANT_ITALIC
                            : FontStyle.FONT_SLANT_UPRIGHT);
            return new Typeface.CustomFallbackBuilder(familyBuilder.build())
                    .setStyle(fontStyle).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Typeface createFromFontFamilyFiles(Context context, CancellationSignal cancellationSignal,
                                              FontInfo[] fonts, int style) {
        ContentResolver resolver = context.getContentResolver();
        try {
            FontFamily.Builder familyBuilder = null;
            for (FontInfo font : fonts) {
                // The descriptor is closed once the Font is built; a cancelled signal surfaces as
                // a runtime exception, reaches the outer catch and returns null.
                try (ParcelFileDescriptor pfd = resolver.openFileDescriptor(font.getUri(), "r",
                        cancellationSignal)) {
                    if (pfd == null) {
                        continue;
                    }
                    Font f = new Font.Builder(pfd)
                            .setWeight(font.getWeight())
                            .setSlant(font.isItalic() ? FontStyle.FONT_SLANT_ITALIC
                                    : FontStyle.FONT_SLANT_UPRIGHT)
                            .setTtcIndex(font.getTtcIndex())
                            .build();
                    if (familyBuilder == null) {
                        familyBuilder = new FontFamily.Builder(f);
                    } else {
                        familyBuilder.addFont(f);
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
            if (familyBuilder == null) {
                return null;
            }
            FontStyle fontStyle = new FontStyle(((style & 1) != 0)
                    ? FontStyle.FONT_WEIGHT_BOLD
                    : FontStyle.FONT_WEIGHT_NORMAL,
                    ((style & 2) != 0) ? FontStyle.FONT_SLANT_ITALIC
                            : FontStyle.FONT_SLANT_UPRIGHT);
            return new Typeface.CustomFallbackBuilder(familyBuilder.build())
                    .setStyle(fontStyle).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public Typeface createFromInputStream(Context context, InputStream is) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }

    @Override
    public Typeface createFromResourceId(Context context, Resources resources, int id,
                                         String path, int style) {
        try {
            // Weight and slant come from the font file itself, and the Typeface takes that font's
            // own style rather than the style argument.
            Font font = new Font.Builder(resources, id).build();
            FontFamily family = new FontFamily.Builder(font).build();
            return new Typeface.CustomFallbackBuilder(family).setStyle(font.getStyle()).build();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public FontInfo findBestFont(
            FontInfo[] fonts, int style) {
        throw new RuntimeException("Do not use this function in API 29 or later.");
    }
}
