/*
 * Base for the module-specific panels shown by the module dialog: it stores the main config handed
 * in by the dialog and declares abstract accessors through which each subclass exposes its own
 * module config. It also offers a shared test-file selection flow. That flow asks for admin
 * rights, confirms the transfer and optionally warns about keeping the files. It returns the
 * chosen files relative to the main config's root path.
 */
package de.bririvan.com_configurator.gui;

import de.bririvan.com_configurator.bo.AdminManager;
import de.bririvan.com_configurator.util.BundleUtilComConfig;
import de.bririvan.com_configurator.vo.ConfigMain;
import de.bririvan.com_manager.bo.modules.AbstractModuleConfig;
import de.bririvan.smartutils.io.file.FileAndPathHelper;

import java.io.File;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

/**
 * <p>
 * Abstract class for all module config panels
 */
public abstract class ModuleConfigPanelAbstract extends ConfigPanelAbstract {
    // keep the main config for file and dir choosers;
    // if an file or dir selected in the UI, then the path will be shown
    // relative to this rootpath
    private ConfigMain mainConfig;
    
    public void setMainConfig(ConfigMain mainConfig) {
        this.mainConfig = mainConfig;
    }
    public ConfigMain getMainConfig() {
        return mainConfig;
    }
    
    //Every module config has special fields and methods
    public abstract AbstractModuleConfig getAbstractModuleConfig();
    
    public abstract void setAbstractModuleConfig(AbstractModuleConfig cfg);
    
    
    /**
     * Returns null unless requestAdminRights is true, the admin request succeeds, the user answers
     * Yes and the file chooser is approved; otherwise the entry's key says whether to delete the
     * test files after the test and its value lists the selected paths relativized against the
     * root path. When requestAdminRights is false nothing is shown at all.
     */
    public Map.Entry<Boolean, List<String>> showChooseTestFileDialog(
            boolean requestAdminRights, final boolean deleteTestFiles) {

        if (requestAdminRights && AdminManager.getInstance().requestAdminRights(this)) {
            if (JOptionPane.showConfirmDialog(parentDialog,
                            BundleUtilComConfig.getString("ModuleConfigPanelAbstract.TransferTestFileDialog.Message.text"),
                            BundleUtilComConfig.getString("ModuleConfigPanelAbstract.TransferTestFileDialog.Title.text"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE)
                    == JOptionPane.YES_OPTION) {
                
                // If the caller wants the files kept, the user is warned, and any answer but Yes
                // switches to deleting; e.g. deleteTestFiles false with a No answer yields a key
                // of true.
                boolean deleteTestFilesAfterTest = deleteTestFiles;
                if (!deleteTestFilesAfterTest) {
                    if (JOptionPane.showConfirmDialog(parentDialog,
                            BundleUtilComConfig.getString("ModuleConfigPanelAbstract.TransferTestFileDialog.Warning.Message.text"),
                            BundleUtilComConfig.getString("ModuleConfigPanelAbstract.TransferTestFileDialog.Warning.Title.text"),
                            JOptionPane.YES_NO_OPTION,
                            JOptionPane.QUESTION_MESSAGE)
                            != JOptionPane.YES_OPTION) {

                        deleteTestFilesAfterTest  =true;
                    }
                }

                // Without a main config the chooser starts at the parent of the working directory,
                // and the chosen paths are relativized against that same File.
                File hvs32RootPath = mainConfig == null ? new File("..") : new File(mainConfig.getHvs32Rootpath());
                JFileChooser jfc = new JFileChooser(hvs32RootPath);
                jfc.setMultiSelectionEnabled(true);
                if (jfc.showOpenDialog(parentDialog) == JFileChooser.APPROVE_OPTION) {
                    File[] files = jfc.getSelectedFiles();
                    if (files != null) {
                        List<String> fileNames = new ArrayList<>();
                        // Concatenation with an empty string turns each relativize result into its
                        // string form.
                        Arrays.stream(files).forEach(f -> fileNames.add("" + FileAndPathHelper.relativize(hvs32RootPath, f)));
                        return new AbstractMap.SimpleEntry<>(deleteTestFilesAfterTest, fileNames);
                    }
                }
            }
        }
        return null;
    }
}
