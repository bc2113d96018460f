/*
 * Holds path names for the standard web application layout under WEB-INF, joined with the platform
 * file separator.
 */
package oracle.eclipse.tools.common.util.wtp;

import java.io.File;

public final class J2EEConstants
{
    public static final String WEB_INF_DIR = "WEB-INF";
    /**
     * On Windows this gives WEB-INF\lib.
     */
    public static final String WEB_INF_LIB_DIR = WEB_INF_DIR + File.separator + "lib";
    public static final String WEB_INF_SRC_DIR = WEB_INF_DIR + File.separator + "src";
    public static final String WEB_XML_FILE_NAME = "web.xml";
    public static final String WEB_XML_REL_PATH = WEB_INF_DIR + File.separator + WEB_XML_FILE_NAME;
}
