/*
 * Base font helper that picks the closest FontInfo for a style and creates typefaces by copying a
 * stream or raw resource into a temporary cache file. It loads the copy by path and deletes the
 * file afterwards. Both creators run the same sequence through TypefaceCompatUtil:
 * createTempFontFile, then a copy, then Typeface.createFromFile.
 */
package app.font.compat;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.CancellationSignal;

import androidx.core.content.res.FontResourcesParserCompat;
import androidx.core.provider.FontsContractCompat.FontInfo;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;

public class TypefaceCompatBaseImpl {

    public ConcurrentHashMap<Long, FontResourcesParserCompat.FontFamilyFilesResourceEntry> fontCache = new ConcurrentHashMap<>();

    public FontInfo findBestFont(FontInfo[] fonts,
                                     int style) {
        int targetWeight = (style & Typeface.BOLD) == 0 ? 400 : 700;
        boolean targetItalic = (style & Typeface.ITALIC) != 0;
        FontInfo bestFont = null;
        int bestScore = Integer.MAX_VALUE;
        for (FontInfo font : fonts) {
            // Weight distance counts double and an italic mismatch adds 1, so weight dominates.
            // For BOLD (target 700, upright), a 700 italic font scores 1 and a 400 upright font
            // scores 600, so the italic one wins.
            int score = Math.abs(font.getWeight() - targetWeight) * 2 +
                    (font.isItalic() == targetItalic ? 0 : 1);
            // The strict comparison keeps the earliest font on a tie; an empty array leaves
            // bestFont null.
            if (bestFont == null || bestScore > score) {
                bestFont = font;
                bestScore = score;
            }
        }
        return bestFont;
    }

    public Typeface createFromFontInfo(
            Context context,
            FontResourcesParserCompat.FontFamilyFilesResourceEntry fonts,
            Resources resources, int style) {
        throw null;
    }

    public Typeface createFromFontFamilyFiles(Context context,
                                              CancellationSignal cancellationSignal,
                                              FontInfo[] fonts, int style) {
        throw null;
    }

    public Typeface createFromInputStream(Context context, InputStream is) {
        final File tmpFile = TypefaceCompatUtil.createTempFontFile(context);
        // Either the cache directory is missing or no free name was found in it.
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.copyStreamToFile(tmpFile, is)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Runs on every path once the temp file exists, including after createFromFile has
            // read it, so no copy stays in the cache.
            tmpFile.delete();
        }
    }

    public Typeface createFromResourceId(Context context,
                                         Resources resources,
                                         int id,
                                         String cachedFileName,
                                         int style) {
        final File tmpFile = TypefaceCompatUtil.createTempFontFile(context);
        if (tmpFile == null) {
            return null;
        }
        try {
            if (!TypefaceCompatUtil.writeResourceToFile(tmpFile, resources, id)) {
                return null;
            }
            return Typeface.createFromFile(tmpFile.getPath());
        } catch (RuntimeException e) {
            return null;
        } finally {
            tmpFile.delete();
        }
    }
}
