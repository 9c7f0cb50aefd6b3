package flipboard.model;

import java.util.Objects;

/** An image; equal when the URL is equal, so a changed logo can be told from the same one. */
public class Image {
    /** URL of the image. */
    public String image;
    /** Width of the image in pixels, 0 when not known. */
    public int original_width;

    public int getOriginal_width() {
        return original_width;
    }

    public String getImage() {
        return image;
    }

    /** The URL of the smallest version of the image there is: the one URL it has. */
    public String getSmallestAvailableUrl() {
        return image;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Image && Objects.equals(image, ((Image) o).image);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(image);
    }
}
