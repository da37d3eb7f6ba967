package fontres;

/**
 * A font family read from resources.
 */
public class FontResources {

    /** A family: its font files. */
    public static class FamilyEntry {
        public final FileEntry[] entries;

        public FamilyEntry(FileEntry[] entries) {
            this.entries = entries;
        }
    }

    /** One font file of a family, as a resource. */
    public static class FileEntry {
        public final int resourceId;
        public final int weight;
        public final boolean italic;
        public final int ttcIndex;
        public final String variationSettings;

        public FileEntry(int resourceId, int weight, boolean italic, int ttcIndex,
                         String variationSettings) {
            this.resourceId = resourceId;
            this.weight = weight;
            this.italic = italic;
            this.ttcIndex = ttcIndex;
            this.variationSettings = variationSettings;
        }
    }
}
