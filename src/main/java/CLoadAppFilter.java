/*
 * Restricts the file chooser to directories, so the user can browse into them, and to files whose
 * extension is exactly fli, flc or gif. The comparison is case-sensitive on whatever
 * CServices.getExtension returns, and a file with no extension is rejected.
 */
import Services.CServices;

import java.io.File;

import javax.swing.filechooser.FileFilter;

// --------------------------------------------------------------------------------------
//
// Load file select filter
//
// --------------------------------------------------------------------------------------
class CLoadAppFilter extends FileFilter
{
    public boolean accept(File f)
    {
        if (f.isDirectory())
        {
            return true;
        }

        String extension = CServices.getExtension(f);
        if (extension != null)
        {
            if (extension.compareTo("fli")==0
				|| extension.compareTo("flc")==0
				|| extension.compareTo("gif")==0)
                    return true;
        }
        return false;
    }

    //The description of this filter
    public String getDescription()
    {
        return "Animations";
    }

}
