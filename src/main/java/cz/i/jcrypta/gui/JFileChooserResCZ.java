package cz.i.jcrypta.gui;

import java.util.ListResourceBundle;

public class JFileChooserResCZ extends ListResourceBundle {

	@Override
	public Object[][] getContents() {
		return msg;
	}

	private static final Object[][] msg = new String[][] {


        // file chooser
        { "TX_GUI_LOOKIN", "Kde hledat:" },
        { "TX_GUI_SAVEIN", "Kde ukládat:" },
        { "TX_GUI_FILENAME", "Název souboru:" }, 
        { "TX_GUI_DIR", "Název adresáře:" },
        { "TX_GUI_FILEDIR", "Název:" }, 
        { "TX_GUI_FILESOFTYPE", "Soubory typu:" }, 
        { "TX_GUI_DIRSOFTYPE", "Adresáře typu:" },
        { "TX_GUI_FILEDIRSOFTYPE", "Položky typu:" }, 
        { "TX_GUI_UPFOLDER", "O úroveň výš" },
        { "TX_GUI_UPFOLDERACCESSIBLE", "Nahoru" },
        { "TX_GUI_HOMEFOLDER", "Domů" }, 
        { "TX_GUI_HOMEFOLDERACCESSIBLE", "Domů" },
        { "TX_GUI_NEWFOLDER", "Vytvořit novou složku" }, 
        { "TX_GUI_NEWFOLDERACCESSIBLE", "Nová složka" },
        { "TX_GUI_LISTVIEW", "Seznam" }, 
        { "TX_GUI_LISTVIEWACCESSIBLE", "Seznam" },
        { "TX_GUI_DETAILVIEW", "Detaily" }, 
        { "TX_GUI_DETAILVIEWACCESSIBLE", "Detaily" },
        { "TX_GUI_FILEDESCRIPTTEXT", "Obecný soubor" }, 
        { "TX_GUI_DIRECTORYDESCRIPT", "Složka" },
        { "TX_GUI_CANTCREATENEWFOLDER", "Nelze vytvořit novou složku" },
        { "TX_GUI_ALLFILESFILTER", "Všechny soubory (*.*)" },
        { "TX_GUI_ALLDIRSFILTER", "Všechny adresáře" }, 
        { "TX_GUI_ALLFILESDIRSFILTER", "Všechny položky" },
        { "TX_GUI_CANCELBUTT", "Storno" }, 
        { "TX_GUI_SAVEBUTT", "Uložit" }, 
        { "TX_GUI_OPENBUTT", "Otevřít" },
        { "TX_GUI_SELECTBUTT", "Vybrat" }, 
        { "TX_GUI_SAVETITLE", "Uložení souboru" }, 
        { "TX_GUI_SAVETITLE_DIR", "Uložení adresáře" },
        { "TX_GUI_SAVETITLE_FILEDIR", "Uložení souboru nebo adresáře" },
        { "TX_GUI_OPENTITLE", "Otevření souboru" }, 
        { "TX_GUI_OPENTITLE_DIR", "Otevření adresáře" },
        { "TX_GUI_OPENTITLE_FILEDIR", "Otevření souboru nebo adresáře" },
        { "TX_GUI_SELECTTITLE", "Výběr souboru" }, 
        { "TX_GUI_SELECTTITLE_DIR", "Výběr adresáře" },
        { "TX_GUI_SELECTTITLE_FILEDIR", "Výběr souboru nebo adresáře" },
        { "TX_GUI_UPDATEBUTT", "Aktualizovat" }, 
        { "TX_GUI_HELPBUTT", "Nápověda" },
        { "TX_GUI_NEWFOLDERNAME", "Nová složka" }, 
        { "TX_GUI_NEWFOLDERNAMESUBSEQ", "Nová složka ({0})" },
        { "TX_GUI_NEWFOLDEROTHER", "Nová složka" }, 
        { "TX_GUI_NEWFOLDEROTHERSEQ", "Nová složka.{0}" },
        { "TX_GUI_CLOSEFILEDLG_TIP", "Zavřít okno pro výběr souboru" },
        { "TX_GUI_CLOSEFILEDLG_DIR_TIP", "Zavřít okno pro výběr adresáře" },
        { "TX_GUI_CLOSEFILEDLG_FILEDIR_TIP", "Zavřít okno pro výběr souboru nebo adresáře" },
        { "TX_GUI_SAVEBUTT_TIP", "Uložit zvolený soubor" },
        { "TX_GUI_SAVEBUTT_DIR_TIP", "Uložit zvolený adresář" },
        { "TX_GUI_SAVEBUTT_FILEDIR_TIP", "Uložit zvolený soubor nebo adresář" },
        { "TX_GUI_OPENBUTT_TIP", "Otevřít zvolený soubor" },
        { "TX_GUI_OPENBUTT_DIR_TIP", "Otevřít zvolený adresář" },
        { "TX_GUI_OPENBUTT_FILEDIR_TIP", "Otevřít zvolený soubor nebo adresář" },
        { "TX_GUI_SELECTBUTT_TIP", "Vybrat zvolený soubor" },
        { "TX_GUI_SELECTBUTT_DIR_TIP", "Vybrat zvolený adresář" },
        { "TX_GUI_SELECTBUTT_FILEDIR_TIP", "Vybrat zvolený soubor nebo adresář" },
        { "TX_GUI_UPDAT_TIP", "Aktualizovat obsah složky" }, 
        { "TX_GUI_HELPBUTT_TIP", "Nápověda  " },
        { "TX_GUI_PATHLABEL", "Cesta nebo název složky:" }, 
        { "TX_GUI_FILTERLABEL", "Filtr" }, 
        { "TX_GUI_FOLDERSLABEL", "Složky" }, 
        { "TX_GUI_FILESLABEL", "Soubory" },
        { "TX_GUI_ENTERFILENAME", "Název souboru:" }
        
	};
}
