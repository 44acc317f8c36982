/*
 * Small working replacement for the movie database plug-in's record class: only the poster, made
 * from the poster image's URL, and its writeImageJpg.
 */
package net.sf.sageplugins.sageimdb;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.URL;

import javax.imageio.ImageIO;

public class DbObject
{
    private final URL posterUrl;

    public DbObject(URL posterUrl)
    {
        this.posterUrl = posterUrl;
    }

    /** Reads the poster image and writes it to file as JPEG. */
    public void writeImageJpg(File file) throws IOException
    {
        BufferedImage image = ImageIO.read(posterUrl);
        if (image == null)
            throw new IOException("no image at " + posterUrl);
        // JPEG has no alpha channel, so the image is drawn onto a plain RGB one first
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        rgb.createGraphics().drawImage(image, 0, 0, null);
        if (!ImageIO.write(rgb, "jpg", file))
            throw new IOException("no JPEG writer");
    }
}
