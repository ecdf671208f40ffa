package net.syvodor.datamining.io;

import com.beust.jcommander.Parameter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Command-line parameters shared by the classifiers: the model file and what to classify.
 */
public class ClassifyingParams {

  @Parameter(names = "-binary", required = true, description = "Model file to classify with")
  private File binaryFile;

  /**
   * Having no names makes JCommander collect the unnamed arguments here. Being required, parsing
   * fails when none is given.
   */
  @Parameter(description = "Files or folders to classify", required = true)
  private List<File> filesToClassify = new ArrayList<File>();

  public File getBinaryFile() {
    return binaryFile;
  }

  public List<File> getFilesToClassify() {
    return filesToClassify;
  }
}
