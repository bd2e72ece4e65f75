package media;

/**
 * A media format, named by its MIME type and equal to another of the same type.
 */
public final class Format {
    public final String sampleMimeType;

    public Format(String sampleMimeType) {
        this.sampleMimeType = sampleMimeType;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Format && sampleMimeType.equals(((Format) o).sampleMimeType);
    }

    @Override
    public int hashCode() {
        return sampleMimeType.hashCode();
    }
}
