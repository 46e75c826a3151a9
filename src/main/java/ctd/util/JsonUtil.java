/*
 * Rewrites loose JSON-like text so that keys and string values are wrapped in double quotes, while
 * digit-only tokens and structural characters pass through. convertToStr walks the text with a
 * shared cursor: structural characters and commas are copied as they are, and anything else is
 * read by nextString either as a quoted run up to its matching quote or as a bare run up to the
 * next separator.
 */
package ctd.util;

/**
 * 整理json数据,确保json的属性键,字符串值为双引号,其他数据是原数据.
 */
public class JsonUtil {
    private int index = 0;
    private String json = "";

    public JsonUtil(String json) {
        this.json = json;
    }
    /**
     * 转换成规范的json字符串.
     * @param json 
     * @return
     */
    public static String convertToStr(String json){
        char sign = ' '; // next的标记符号
        JsonUtil ju = new JsonUtil(json);
        StringBuffer sb = new StringBuffer();
        
        while (ju.index < json.length()) {
            char c = ju.next();
            if (",:]}[{".indexOf(c)!=-1) {
            	
                sign = c;
                sb.append(c);
            } else {
                String s = ju.nextString(c,sign); //统一获取原字符串或者数字.
                // A token stays unquoted only when it matches the digit pattern and was not
                // quoted, so '123' becomes "123" while a bare 123.4 stays as it is.
                if(isNumber(s) && "\"'".indexOf(c) == -1){
                    sb.append(s);  // 是数字
                }else{
                	 sb.append(quote(s)); // 用双引号包裹内容.
                }
            }
        }
        return sb.toString();
    }
    /**
     * 获取下个引号或者分隔符间的字符串
     * @param quote
     * @return
     */
    private String nextString(char quote,char sign){
        boolean f=true; //  是不是结束符开始的字符串. eg : "str" 'str2'
        StringBuffer sb = new StringBuffer();
        if("\"'".indexOf(quote) == -1){
        	// For a bare token the first character is pushed back so it becomes part of the token.
        	back();
        	f = false;
        }
        while(index < json.length()){
            char c=next();
            // Bare tokens end before any of : ] } [ { or a comma, each pushed back for the main
            // loop to copy; spaces stay inside the token.
            if(!f && ":]}[{".indexOf(c)!=-1){
            	back();
                return sb.toString();  // 是:或者各开合标记. 则停止.
            }
            else if(f){
            	// Quoted tokens keep everything, including commas and brackets, until the same
            	// quote character; "str(123,'aaa')" stays one token.
            	if(c == quote) break;  //快速引号闭合.则退出.否则放入.
                else sb.append(c);
            }
            else{
            	 if(",".indexOf(c)!=-1){ //逗号结束标记
                 	back();
                     break;  // 是,则停止.
                 }
        		sb.append(c);
        	}
        }
        return sb.toString();
    }
    private char next(){
        char c = json.charAt(index);
        index ++;
        return c ;
    }
    private void back(){
    	if(index > 0){
    		index --;
    	}
    }
    /**
     * Characters are copied unchanged, with only a pair of double quotes added around them.
     */
    public static String quote(String string){
        if (string == null || string.length() == 0) {
            return "\"\"";
        }

        char c = 0;
        int  len = string.length();
        StringBuffer sb = new StringBuffer(len + 4);

        sb.append('"');
        for (int i = 0; i < len; i += 1) {
            c = string.charAt(i);
            sb.append(c);
        }
        sb.append('"');
        return sb.toString();
    }
    
    private static boolean isNumber(String str){
    	// Accepts digits, optionally followed by one dot and more digits: "12", "12." and "12.5"
    	// match, "-1" and ".5" do not.
    	return str.matches("^\\d+[.]{0,1}\\d*$");
    }
    public static void main(String[] args ){
        // Prints ["eq",["$","str(123,'aaa')"],["s",123.4]]: the bare eq and the single-quoted
        // tokens gain double quotes, and the bare 123.4 stays a number.
        String str = "[eq,['$',\"str(123,'aaa')\"],['s',123.4]]";
        System.out.println(convertToStr(str));
    }
}
