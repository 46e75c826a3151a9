/*
 * Lazily builds two shared JasperReports styles and returns the same objects on every later call.
 */
package ctd.util.print;

import net.sf.jasperreports.engine.design.JRDesignStyle;
import net.sf.jasperreports.engine.type.LineStyleEnum;
import net.sf.jasperreports.engine.type.VerticalAlignEnum;

/**
 * base用于基本打印，box用于画表格
 *
 */
public class StyleManager {

    private static JRDesignStyle base;

    private static JRDesignStyle box;

    public static final String baseStyleName = "myBaseStyleName";

    public static final String boxStyleName = "myBoxStyleName";

    /**
     * Named base style: vertically centred text, the given screen font plus PDF font and encoding,
     * and blank output for null values; built once on the first call.
     */
    public static JRDesignStyle getBaseStyle(){
    	if(base==null){
    		base = new JRDesignStyle();
    		base.setName(baseStyleName);
    		base.setVerticalAlignment(VerticalAlignEnum.MIDDLE);
    		base.setFontName("宋体");
    		base.setPdfFontName("STSong-Light");
    		base.setPdfEncoding("UniGB-UCS2-H");
    		base.setBlankWhenNull(true);
    	}
    	return base;
    }
    
    /**
     * Table style with a solid 1.0-width pen; unlike the base style it is given no name.
     */
    public static JRDesignStyle getboxStyle(){
    	if(box==null){
    		box = new JRDesignStyle();
    		box.getLinePen().setLineStyle(LineStyleEnum.SOLID);
    		box.getLinePen().setLineWidth((float) 1.0);
    	}
    	return box;
    }
}
