/*
 * Holds one database file's descriptor: its identifiers, its names, a one-letter state and a
 * one-letter file type. Objects can only be built through getInstance, because the constructor is
 * private. getInstance fills in defaults for a null type or state, so the is* checks on a freshly
 * built object compare against constants without null checks. Every language check comes from a
 * three-character slice of fileName taken by getLang, and clone rebuilds the object through
 * getInstance.
 */
package org.cydelin.myclass;

import org.cydelin.share.AxDebug;

public class MyDBobj {
    public static final String TYPE_SYSTEM = "S";
    public static final String TYPE_FREE_EDITION = "F";
    private static final String TYPE_PAID_EDITION = "P"; // paid edition


    public static final String DB_STATE_ZIP = "Z";
    public static final String DB_STATE_DB = "D";
    public static final String DB_STATE_NET = "I";
    public static final String DB_STATE_MISS = "M";
    private static final String DB_STATE_NONE = "N";
    public String code;
    public String webVersionSymbol;
    public String fileName;
    public String longName;
    public String shortName;
    public String state;
    /**
     * Only assigned in getInstance, which replaces null, so it is never null; the edition and
     * system checks compare it ignoring case.
     */
    private String fileType;

    private MyDBobj() {

    }

    public static synchronized MyDBobj getInstance(String code, String webVersionSymbol, String fileName,
                                                   String longName, String shortName, String state, String fileType) {
        final MyDBobj dBobj = new MyDBobj();
        dBobj.code = code;
        dBobj.webVersionSymbol = webVersionSymbol;
        dBobj.fileName = fileName;
        dBobj.longName = longName;
        dBobj.shortName = shortName;
        // A null type counts as a paid-edition file, and a null state becomes DB_STATE_NONE, which
        // isZip, isDB, isNet and isMiss all reject.
        dBobj.fileType = fileType == null ? TYPE_PAID_EDITION : fileType;
        dBobj.state = state == null ? DB_STATE_NONE : state;
        return dBobj;
    }

    public String getLang() {
        String strLang;
        try {
            // Takes the characters at indexes 6, 7 and 8. A null name, or one shorter than 9
            // characters, throws; the failure is logged and the result falls back to "cht".
            strLang = fileName.substring(6, 9);
        } catch (Exception e) {
            AxDebug.fix(this, fileName == null ? "fileNameIsNull" : fileName);
            strLang = "cht";
        }
        return strLang;
    }

    /**
     * Matches ignoring case: "chs" gives "S", "cht" (including getLang's fallback) gives "T", and
     * anything else gives "E". The isEnglish and is*Chinese checks compare case-sensitively, so
     * "CHS" gives "S" here while isSimplifiedChinese returns false.
     */
    public String getWebLang() {
        final String strLang = getLang();
        String ret;
        if (strLang.equalsIgnoreCase("chs")) {
            ret = "S";
        } else if (strLang.equalsIgnoreCase("cht")) {
            ret = "T";
        } else {
            ret = "E";
        }
        return ret;
    }

    public boolean isDB() {
        return state.equals(DB_STATE_DB);
    }

    public boolean isEnglish() {
        return getLang().equals("eng");
    }

    public boolean isFreeEditionFile() {
        return fileType.equalsIgnoreCase(TYPE_FREE_EDITION);
    }

    public boolean isMiss() {
        return state.equals(DB_STATE_MISS);
    }

    public boolean isNet() {
        return state.equals(DB_STATE_NET);
    }
    public boolean isPaidEditionFile() {
        return fileType.equalsIgnoreCase(TYPE_PAID_EDITION);
    }

    public boolean isSimplifiedChinese() {
        return getLang().equals("chs");
    }

    public boolean isSystemFile() {
        return fileType.equalsIgnoreCase(TYPE_SYSTEM);
    }

    public boolean isTraditionalChinese() {
        return getLang().equals("cht");
    }

    public boolean isZip() {
        return state.equals(DB_STATE_ZIP);
    }

    @Override
    public String toString() {
        String s;

        s = "Code[" + code + "]";
        s += "FileName[" + fileName + "]";
        s += "Type[" + fileType + "]";
        s += "State[" + state + "]]";
        s += "ShortName[" + shortName + "]";
        s += "LongName[" + longName + "]";
        return s;
    }

    @Override
    public MyDBobj clone() {
        // Rebuilds through getInstance instead of super.clone, so the class needs no Cloneable.
        // fileType is already non-null, so its default never applies here.
        return MyDBobj.getInstance(this.code, this.webVersionSymbol, this.fileName, this.longName, this.shortName,
                this.state, this.fileType);
    }

}
