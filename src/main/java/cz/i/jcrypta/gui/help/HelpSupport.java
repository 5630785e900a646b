/*
 * Builds a language-specific JavaHelp help set path from the context locale, loads the help set
 * and broker in createHB, and attaches help to buttons, menu items and components. createHB must
 * run before setHelpButton and enableHelpKey, because both do nothing while mainHB is null. The
 * menu listener instead checks mainHB when it is clicked. A failed load is logged and not
 * rethrown, so callers must expect null from the getters.
 */
package cz.i.jcrypta.gui.help;

import cz.i.jcrypta.Ctx;
import cz.i.jcrypta.cfg.ELanguage;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.URL;

import javax.help.CSH;
import javax.help.HelpBroker;
import javax.help.HelpSet;
import javax.swing.AbstractButton;
import javax.swing.JButton;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HelpSupport
{

	private static final Log log = LogFactory.getLog(HelpSupport.class);

	private static final String helpsetName = "jhelpset";
	private static final String helpsetBasePath = "cz/i/jcrypta/gui/res/";
	private static final String helpsetPathPostfix = "/hs/";
	/**
	 * Fixed in the constructor, so a later change of locale does not change which help set
	 * createHB loads.
	 */
	private String helpSetURL;

	// help
	protected HelpSet mainHS;
	protected HelpBroker mainHB;
	private String topLevelID = "top";

	private CSH.DisplayHelpFromSource displayHelpFromSource;

	/**
	 * ctor
	 */
	public HelpSupport(Ctx ctx)
	{
		// The path is base + language name + postfix + set name; for example, a language name "cs"
		// gives "cz/i/jcrypta/gui/res/cs/hs/jhelpset".
		helpSetURL = helpsetBasePath + ELanguage.getByName(ctx.locale.getLanguage()).getName() + helpsetPathPostfix + helpsetName;
	}

	public void setHelpButton(JButton newHelpButton)
	{
		if (mainHB != null)
		{
			// After the button is pressed, the user clicks a component and the broker shows the
			// help ID set on that component through setHelpIDString.
			newHelpButton.addActionListener(new CSH.DisplayHelpAfterTracking(mainHB));
		}
	}

	public void setTopLevelID(String newTopLevelID)
	{
		// enableHelpKey reads this when it is called, so set it before enabling the help key.
		topLevelID = newTopLevelID;
	}

	public void setHelpIDString(Component comp, String str)
	{
		CSH.setHelpIDString(comp, str);
	}

	public void enableHelpKey(Component comp)
	{
		if (mainHB != null)
		{
			mainHB.enableHelpKey(comp, topLevelID, mainHS);
		}
	}

	/**
	 * Create a help broker
	 */
	public void createHB()
	{
		try
		{
			// Load the help set
			ClassLoader cl = getClass().getClassLoader();
			URL url = HelpSet.findHelpSet(cl, helpSetURL);
			// mainHS is assigned before the broker is created, so a failure after this line leaves
			// mainHS set and mainHB null.
			mainHS = new HelpSet(cl, url);

			// Create a HelpBroker object
			mainHB = mainHS.createHelpBroker();
			// The help window gets a fixed origin and size whatever the screen size.
			mainHB.setLocation(new Point(100, 100));
			mainHB.setSize(new Dimension(800, 600));
		}
		catch (Exception e)
		{
			// Both failure kinds are only logged, and the help features that check mainHB stay
			// inert.
			log.error("HelpSetURL not found: " + helpSetURL, e);
		}
		catch (ExceptionInInitializerError e)
		{
			log.error("Initialization error: HelpSet.", e);
        }
	}

	public HelpSet getHelpSet()
	{
		return mainHS;
	}

	public HelpBroker getHelpBroker()
	{
		return mainHB;
	}

	public void addHelpMenuItemListener(AbstractButton buttonMenuControl)
	{
		buttonMenuControl.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				if (mainHB == null) return; // no help set loaded (see createHB)
				// Created on the first click once a broker exists and reused on later clicks, so
				// every menu click goes through the same handler.
				if (displayHelpFromSource == null)
				{
					displayHelpFromSource = new CSH.DisplayHelpFromSource(getHelpBroker());
					displayHelpFromSource.actionPerformed(e);
				}
				else
				{
					displayHelpFromSource.actionPerformed(e);
				}
			}
		});
	}

}
