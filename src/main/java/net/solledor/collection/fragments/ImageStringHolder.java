package net.solledor.collection.fragments;

/**
 * A mode's icon and display name, as resource ids.
 */
public class ImageStringHolder {
    private int image;
    private int nameString;

    public ImageStringHolder(int image, int nameString) {
        this.image = image;
        this.nameString = nameString;
    }

    public int getImage() {
        return image;
    }

    public int getNameString() {
        return nameString;
    }
}
