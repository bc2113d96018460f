package oracle.eclipse.tools.common.util.wtp;

import java.net.URL;
import java.net.URLClassLoader;

import oracle.eclipse.tools.common.internal.OracleCommonToolsPlugin;
import oracle.eclipse.tools.common.util.logging.LoggingService;
import oracle.eclipse.tools.common.util.wtp.validation.IValidatorUtil;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.osgi.framework.Bundle;
import org.osgi.framework.Version;

/**
 * Provides some util functionality with WTP Validator
 */
public class ValidatorUtil {

    public static final String WSDL_VALIDATOR_UNIQUE_NAME = "org.eclipse.wst.wsdl.validation.wsdl";
    public static final String XML_VALIDATOR_UNIQUE_NAME = "org.eclipse.wst.xml.core.xml";
    public static final String EJB_VALIDATOR_UNIQUE_NAME = "org.eclipse.jst.j2ee.internal.ejb.workbench.validation.UIEjbValidator";

    private static IValidatorUtil validatorUtil;

    /**
     * Certain Eclipse API that we'd like to use are not available in older validation
     * installations.  However, we would like to be able to use those features if they
     * are available.  Unfortunately we cannot have hard-bound class references to code
     * that may not exist at runtime, so to work around this, we offer the ability to
     * provide a backport jar that can implement those features.
     * 
     * SR1ValidatorUtil implements the backport itself.
     * ProvisionalValidatorUtil implements the IValidatorUtil class directly by calling
     * upon SR2 API directly.
     * 
     * As such, if we detect that we need to load the backport then we load it and other
     * classes from it using a custom class loader, and if we do not detect that we need
     * the backport, we load the implementation directly from our own class code.
     */
    static {
        // Platform.getBundle returns the installed validation bundle, whose manifest version
        // decides below which implementation is loaded.
        Bundle validationBundle = Platform.getBundle("org.eclipse.wst.validation");
        // The Bundle-Version header is read as a string and parsed as an OSGi Version, so the
        // qualifier takes part in the comparison at the next step.
        Version installedVersion = new Version(String.valueOf(validationBundle.getHeaders().get("Bundle-Version")));
    
        Version sr2Version = new Version("1.2.6.v200901282045");
        ClassLoader classLoader;
        String className;
    
        // compareTo greater than zero means the installed bundle is older than the reference
        // version. For example, an installed 1.2.5 takes the backport branch, while 1.2.6 with the
        // same or a later qualifier loads the direct implementation.
        if (sr2Version.compareTo(installedVersion) > 0) {
            Path jarPath = new Path("lib/sr1validator.jar");
            URL[] urls = new URL[] { 
                FileLocator.find(OracleCommonToolsPlugin.getBundle(), jarPath, null)
            };
    
            // The parent is the loader that defined IValidatorUtil, so the backport class resolves
            // the same interface type that the cast below uses. A different parent would make the
            // cast fail even though the class loads.
            classLoader = new URLClassLoader(urls, IValidatorUtil.class.getClassLoader());
            className = "oracle.eclipse.tools.common.util.wtp.validation.internal.SR1ValidatorUtil";
        }
        else {
            classLoader = IValidatorUtil.class.getClassLoader();
            className = "oracle.eclipse.tools.common.util.wtp.validation.internal.ProvisionalValidatorUtil";
        }
    
        try {
            // Any failure here falls to the catch block and is handled the same way: a missing
            // jar, an unknown class, an instantiation error, or a ClassCastException.
            validatorUtil = (IValidatorUtil) classLoader.loadClass(className).newInstance();
        }
        catch (Exception e) {
            // After logging, a do-nothing implementation is installed, so validatorUtil is never
            // null once the class has initialized and later calls quietly have no effect.
            LoggingService.logError("oracle.eclipse.tools.common", 
                                    "Unable to load implementation of Validator Util");
            
            /* We can do no real validation disable, so just provide a dummy implementation 
             * that will do nothing if we can't find an implementation 
             */
            validatorUtil = new IValidatorUtil() {
                public void addExcludeFileToWorkspaceV2Validator(String validatorID,
                        String excludedFileWildcard) {
                    
                }
    
                public void disableValidation(IProject proj,
                        String... validatorUniqueNames) throws CoreException {
                    
                }
    
                public void addExcludeFileToProjectValidator(IProject project, String validatorId,
                        String filename) {
                    
                }
            };
        }
    }

    /**
     * Disables validation on the specified project for certain validators.
     * 
     * @param proj the project hosting the validation settings
     * @param validatorsToDisable the list of validators to disable.  Every valid
     *   Eclipse validator has a unique validator ID that can be used to locate the
     *   proper validator.  To disable validation for WTP's XML validators, you can pass
     *   <code>org.eclipse.wst.xml.core.xml</code>
     * @throws CoreException 
     */
    public static synchronized void disableValidation(IProject proj, String... validatorsToDisable)
                          throws CoreException {

        // The call runs under the ValidatorUtil class lock. It is serialized with
        // addExcludeFileToProjectValidator, but not with addExcludeFileToWorkspaceV2Validator.
        validatorUtil.disableValidation(proj, validatorsToDisable);
    }

    /**
     * Used to add a single entry to the Project Specific Settings page in Eclipse's 
     * Window->Preferences->Validation dialog.  In Eclipse you add a specific file to be
     * ignored by WTP's validator.
     *  
     * Example values for <code>excludedFileWildcard</code> would be:
     * <ul>
     *   <li>src/jms/**</li>
     *   <li>*.xyz</li>
     *   <li>src/test/*.java</li>
     *   <li>MyJAXRPC.JAVA</li>
     * </ul> 
     * @param validatorID the ID of this validator
     * @param excludedFileWildcard the path to exclude
     */
    public static void addExcludeFileToWorkspaceV2Validator(String validatorID, String excludedFileWildcard) {
        // Unlike the other two entry points, this delegation is not synchronized on the class.
        validatorUtil.addExcludeFileToWorkspaceV2Validator(validatorID, excludedFileWildcard);
    }
    
    /**
     * Creates and installs a new FileFilter, which can be used to filter file names
     * when selecting messages. Accept all files but those that match the file pattern
     * given in <code>filename</code>.
     * @param project the project
     * @param validatorId the ID of this validator
     * @param filename the path to exclude
     * @throws CoreException 
     */
    public static synchronized void addExcludeFileToProjectValidator(IProject project, String validatorId, String filename) throws CoreException {
        validatorUtil.addExcludeFileToProjectValidator(project, validatorId, filename);
    }


}
