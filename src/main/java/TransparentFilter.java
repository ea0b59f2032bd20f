/*
 * Makes every cyan pixel of an image fully transparent and every other pixel fully opaque, as an
 * AWT RGBImageFilter. filterRGB first gets an alpha-free colour, either from the applet's realRGB
 * table or by masking the alpha byte, then compares it with cyan.
 */
import java.awt.Color;
import java.awt.image.ColorModel;
import java.awt.image.DirectColorModel;
import java.awt.image.RGBImageFilter;

class TransparentFilter extends RGBImageFilter {

  private     static final Color m_color = new Color( 250, 250, 250 );
  private     static final DirectColorModel cm = (DirectColorModel) ColorModel.getRGBdefault();
  private     static final int m_rgb = m_color.getRGB();

  private int inside_count=0;
  private int shiftedAlpha=0xff000000;
  private int cyanrgb= Color.cyan.getRGB() & (~shiftedAlpha);
  private gdraw m_applet;
  public int filterRGB(int x, int y, int rgb) {
              int test_rgb;
              
              
          // The workaround path uses the low byte of rgb as an index, so realRGB must cover
          // indices 0 to 255.
          if(m_applet.useWorkaround)
              test_rgb=m_applet.realRGB[rgb & 0xff];
              else 
              test_rgb=rgb & (~shiftedAlpha);
         
          // cyan pixels stay fully transparent, all others become opaque
          if (test_rgb!=cyanrgb)
            test_rgb|=shiftedAlpha;
          return test_rgb;
        }// end of filterRGB

  /**
   * Setting canFilterIndexColorModel lets the base class filter an indexed image's palette entries
   * once instead of filtering every pixel.
   */
  public TransparentFilter(gdraw applet)
    { super();
      m_applet=applet; 
      // speed up the process
      canFilterIndexColorModel=true;
    }
}// end of class TransparentFilter
