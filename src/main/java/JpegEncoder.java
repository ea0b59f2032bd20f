/*
 * Turns packed RGB ints, either given directly or grabbed from an AWT Image, into a JPEG written
 * to the output stream by an ImageIO writer. Comment texts collect in a shared vector.
 * FinishCompress builds a BufferedImage, sets an explicit compression quality, adds one JPEG
 * comment marker per stored text to the default metadata, and writes picture and metadata
 * together. Compress runs StartCompress and then FinishCompress, so it empties the vector first
 * and writes no comments.
 */
import java.awt.Image;
import java.awt.image.BufferedImage;
import java.awt.image.PixelGrabber;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataNode;
import javax.imageio.stream.ImageOutputStream;

/**
 * Writes a picture as a JPEG of the given quality (0-100) to a stream, with the texts given to
 * WriteComment stored as JPEG comments, in order. Compress writes it at once; StartCompress,
 * comments, then FinishCompress write it with the comments.
 */
class JpegEncoder {

  private int[] pixels;
  private int width, height;
  private int quality;
  private OutputStream out;
  /**
   * WriteComment fills this, StartCompress empties it and FinishCompress reads it in order, so
   * texts written before StartCompress never reach the file.
   */
  private Vector comments = new Vector();

  public
  JpegEncoder(int[] pixels, int width, int height, int quality, OutputStream out)
  {
    this.pixels = pixels;
    this.width = width;
    this.height = height;
    this.quality = quality;
    this.out = out;
  }

  public
  JpegEncoder(Image image, int quality, OutputStream out)
  {
    // A width and height of -1 grab the whole image, and true asks for the default RGB model, so
    // getPixels yields an int array of width times height entries.
    PixelGrabber pg = new PixelGrabber(image, 0, 0, -1, -1, true);
    try {
      pg.grabPixels();
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
    this.pixels = (int[]) pg.getPixels();
    this.width = pg.getWidth();
    this.height = pg.getHeight();
    this.quality = quality;
    this.out = out;
  }

  public void
  WriteComment(String comment)
  {
    comments.addElement(comment);
  }

  public void
  StartCompress()
  {
    comments.setSize(0);
  }

  public void
  FinishCompress()
  {
    BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    // Pixels are read row by row with a scan length of width, so pixel (x, y) sits at index y *
    // width + x; in a 500-wide picture, (3, 2) is entry 1003.
    image.setRGB(0, 0, width, height, pixels, 0, width);
    ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
    ImageWriteParam param = writer.getDefaultWriteParam();
    param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
    // Quality is scaled from 0-100 to the 0.0-1.0 range ImageIO uses, so 75 becomes 0.75.
    param.setCompressionQuality(quality / 100.0f);
    try {
      IIOMetadata metadata = writer.getDefaultImageMetadata(new ImageTypeSpecifier(image), param);
      String format = metadata.getNativeMetadataFormatName();
      IIOMetadataNode root = (IIOMetadataNode) metadata.getAsTree(format);
      // Each comment becomes a com node added after the markers the default native tree already
      // holds, in the order WriteComment received them.
      IIOMetadataNode markers = (IIOMetadataNode) root.getElementsByTagName("markerSequence").item(0);
      for (int i = 0; i < comments.size(); i++) {
        IIOMetadataNode com = new IIOMetadataNode("com");
        com.setAttribute("comment", (String) comments.elementAt(i));
        markers.appendChild(com);
      }
      // The edited tree takes effect only once it is set back into the metadata object that write
      // receives.
      metadata.setFromTree(format, root);
      ImageOutputStream ios = ImageIO.createImageOutputStream(out);
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, metadata), param);
      ios.close(); // flushes to out, which stays open
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      // The writer is disposed in finally, so it is released even when writing fails.
      writer.dispose();
    }
  }

  public void
  Compress()
  {
    StartCompress();
    FinishCompress();
  }
}
