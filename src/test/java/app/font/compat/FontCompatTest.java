/*
 * Exercises the typeface compat code with a real font resource: the API 29 implementation, the
 * base implementation's best-font choice and temp-file path, and the file helpers. FontFiles
 * serves cache files through content URIs, the way a font provider delivers fonts. The URIs built
 * by font() name no file, so those entries never open.
 */
package app.font.compat;

import static org.junit.Assert.*;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.os.Process;

import androidx.core.content.res.FontResourcesParserCompat.*;
import androidx.core.provider.FontsContractCompat.FontInfo;

import com.weldavik.BenefitsCompass.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontCompatTest {

    private final Context context = RuntimeEnvironment.getApplication();
    private final Resources resources = context.getResources();

    /** Serves the files of the cache folder, as a font provider serves its fonts. */
    public static final class FontFiles extends ContentProvider {
        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Only the last path segment names the file, so a URI ending in mono.ttf opens
            // mono.ttf from the cache folder, and a missing file throws FileNotFoundException.
            File file = new File(getContext().getCacheDir(), uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String s, String[] a) { return 0; }
        public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    private byte[] fontBytes() throws Exception {
        try (InputStream in = resources.openRawResource(R.font.test_font)) {
            return in.readAllBytes();
        }
    }

    /** The test font as a file behind a content URI, under the given name. */
    private Uri served(String name) throws Exception {
        // Registers the provider under the fonts.test authority, then writes the font into the
        // cache folder where openFile looks.
        Robolectric.setupContentProvider(FontFiles.class, "fonts.test");
        Files.write(new File(context.getCacheDir(), name).toPath(), fontBytes());
        return Uri.parse("content://fonts.test/" + name);
    }

    private static FontInfo font(int weight, boolean italic) {
        // The path is the weight and the italic flag run together, for example 700false, and no
        // file is ever written under such a name.
        return new FontInfo(Uri.parse("content://fonts.test/" + weight + italic), 0, weight, italic, 0);
    }

    @Test
    public void api29BuildsFromFamilyFilesAndResourceIdAndRefusesStreams() throws Exception {
        TypefaceCompatApi29Impl impl = new TypefaceCompatApi29Impl();
        // This entry points at a string resource, so it cannot be read as a font. A family is
        // still built when another entry loads, here the test font, and gives null when no entry
        // loads.
        FontFileResourceEntry unreadable = new FontFileResourceEntry("", 400, false, null, 0, R.string.app_name);
        FontFileResourceEntry font = new FontFileResourceEntry("", 400, true, null, 0, R.font.test_font);
        assertNotNull(impl.createFromFontInfo(context,
                new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {unreadable, font}), resources, 2));
        assertNull(impl.createFromFontInfo(context,
                new FontFamilyFilesResourceEntry(new FontFileResourceEntry[] {unreadable}), resources, 0));

        // One served file that opens and one that does not: the family still builds, while a
        // family made only of an unopenable entry gives null.
        FontInfo[] files = {new FontInfo(served("mono.ttf"), 0, 400, true, 0), font(700, false)};
        assertNotNull(impl.createFromFontFamilyFiles(context, null, files, 3));
        assertNull(impl.createFromFontFamilyFiles(context, null, new FontInfo[] {font(400, false)}, 0));

        assertNotNull(impl.createFromResourceId(context, resources, R.font.test_font, null, 0));
        // This implementation throws for stream input and for findBestFont instead of returning a
        // value.
        assertThrows(RuntimeException.class, () -> impl.createFromInputStream(context, null));
        assertThrows(RuntimeException.class, () -> impl.findBestFont(files, 0));
    }

    @Test
    public void baseFindsBestFontByWeightThenItalic() {
        TypefaceCompatBaseImpl impl = new TypefaceCompatBaseImpl();
        FontInfo regular = font(400, false);
        FontInfo italic = font(400, true);
        FontInfo boldItalic = font(700, true);
        FontInfo semiBold = font(600, false);
        FontInfo[] fonts = {regular, italic, semiBold, boldItalic};
        // Style 0 asks for upright weight 400 and gets regular. Style 2 (italic) gets the 400
        // italic. Style 1 (bold) targets weight 700, and boldItalic beats the upright 600
        // semiBold, so closeness of weight counts before italic.
        assertSame(regular, impl.findBestFont(fonts, 0));
        assertSame(italic, impl.findBestFont(fonts, 2));
        assertSame(boldItalic, impl.findBestFont(fonts, 1));
        // When two entries match equally, the earlier one is kept, and an empty array gives null.
        assertSame(regular, impl.findBestFont(new FontInfo[] {regular, font(400, false)}, 0));
        assertNull(impl.findBestFont(new FontInfo[0], 0));
    }

    @Test
    public void baseBuildsTypefacesThroughTempFilesAndRemovesThem() throws Exception {
        TypefaceCompatBaseImpl impl = new TypefaceCompatBaseImpl();
        // Both calls go through a temp file in the cache folder, and the empty-folder check below
        // shows the file is deleted afterwards.
        assertNotNull(impl.createFromInputStream(context, new ByteArrayInputStream(fontBytes())));
        assertNotNull(impl.createFromResourceId(context, resources, R.font.test_font, null, 0));
        // A resource id that yields no font gives null and still leaves no file behind.
        assertNull(impl.createFromResourceId(context, resources, 0x7f7f0000, null, 0));
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void utilCopiesMakesTempFilesAndMapsFiles() throws Exception {
        File first = TypefaceCompatUtil.createTempFontFile(context);
        File second = TypefaceCompatUtil.createTempFontFile(context);
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        // Names carry the process id, the thread id and a counter that rises with each call, 0 and
        // then 1 here.
        assertEquals(prefix + "0", first.getName());
        assertEquals(prefix + "1", second.getName());

        assertTrue(TypefaceCompatUtil.copyStreamToFile(first, new ByteArrayInputStream(new byte[] {1, 2, 3})));
        // A second copy replaces the file's content: after 1,2,3 is written and then 4, only 4 is
        // left.
        assertTrue(TypefaceCompatUtil.copyStreamToFile(first, new ByteArrayInputStream(new byte[] {4})));
        assertArrayEquals(new byte[] {4}, Files.readAllBytes(first.toPath()));
        assertTrue(TypefaceCompatUtil.writeResourceToFile(second, resources, R.font.test_font));
        assertArrayEquals(fontBytes(), Files.readAllBytes(second.toPath()));
        // A path under a regular file cannot be created, so the copy reports false instead of
        // throwing.
        assertFalse(TypefaceCompatUtil.copyStreamToFile(new File(first, "x"), new ByteArrayInputStream(new byte[1])));

        ByteBuffer mapped = TypefaceCompatUtil.mapFontFile(context, null, served("mapped.ttf"));
        // The mapped buffer covers the whole file and matches its bytes, and a URI whose file is
        // missing maps to null.
        assertEquals(fontBytes().length, mapped.remaining());
        assertEquals(ByteBuffer.wrap(fontBytes()), mapped);
        assertNull(TypefaceCompatUtil.mapFontFile(context, null, Uri.parse("content://fonts.test/none")));
    }
}
