package flipboard.model;

import java.util.Objects;

/** An image; equal when the URL is equal, so a changed logo can be told from the same one. */
public class Image {
    /** URL of the image. */
    public String image;

    @Override
    public boolean equals(Object o) {
        return o instanceof Image && Objects.equals(image, ((Image) o).image);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(image);
    }
}
