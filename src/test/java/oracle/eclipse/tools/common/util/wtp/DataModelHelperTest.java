/*
 * Tests DataModelHelper with the manifest update model of WTP: properties set by name on the
 * model, then its operation run to write a Class-Path into a utility project's manifest. A second
 * helper that is given no properties shows that an exception from the operation comes back as an
 * ERROR status, not thrown.
 */
package oracle.eclipse.tools.common.util.wtp;

import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.module;
import static oracle.eclipse.tools.common.util.wtp.WtpProjectUtilTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import oracle.eclipse.tools.common.test.PlatformTestRunner;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.jst.j2ee.application.internal.operations.UpdateManifestDataModelProvider;
import org.junit.Test;
import org.junit.runner.RunWith;

/** A data model's operation run in a workspace runnable. */
@RunWith(PlatformTestRunner.class)
public class DataModelHelperTest
{
    @Test
    public void theModelsOperationRunsAndAFailureBecomesAnErrorStatus() throws Exception
    {
        // A Java utility module whose src/META-INF/MANIFEST.MF the operation updates.
        IProject p = module("dataModel", "jst.utility", "1.0", true);
        DataModelHelper helper = new DataModelHelper(new UpdateManifestDataModelProvider());
        helper.setProperty("UpdateManifestDataModel.MANIFEST_FILE", p.getFile("src/META-INF/MANIFEST.MF"));
        helper.setProperty("UpdateManifestDataModel.CLASSPATH_LIST", List.of("a.jar"));
        helper.setBooleanProperty("UpdateManifestDataModel.MERGE", true);
        // A name the model does not declare is ignored.
        helper.setProperty("NoSuchProperty", "x");
        // The undeclared property reads back as null.
        assertNull(helper.getProperty("NoSuchProperty"));
        // The boolean setter stores a Boolean value.
        assertEquals(Boolean.TRUE, helper.getProperty("UpdateManifestDataModel.MERGE"));

        // The operation runs through the helper and its result is written to the manifest file.
        assertTrue(helper.runOperations().isOK());
        assertTrue(text(p.getFile("src/META-INF/MANIFEST.MF")).contains("Class-Path: a.jar"));

        // Without a manifest file the operation throws: an ERROR status.
        IStatus status = new DataModelHelper(new UpdateManifestDataModelProvider()).runOperations();
        // No manifest file is set, so the operation throws and the helper reports it as an ERROR
        // status.
        assertEquals(IStatus.ERROR, status.getSeverity());
    }
}
