/*
 * Rewires the SageTV widget tree: it sets a global background image and finds the first Menu
 * widget whose name matches targetMenu, ignoring case. That menu gets new "Back" and "Left"
 * listeners sharing one action that goes to the Home screen. Old listeners named by the caller are
 * then removed. Optionally, a widget looked up by symbol has its Menu and Action children replaced
 * by the same Home action. If no menu matches, only the background context is changed.
 */
package evriria;

import df.sageutils.SageApi;

import java.lang.reflect.InvocationTargetException;

public class CustomInit
{
	public static void initialize(String targetMenu, String targetMenuBackground, String leftListenerName, String backListenerName, String backWidgetId) throws InvocationTargetException
	{
		df.sageutils.Util.debugLog("CustomInit initialize");
		df.sageutils.Util.debugLog("target menu = " + targetMenu);
		df.sageutils.Util.debugLog("background = " + targetMenuBackground);
		df.sageutils.Util.debugLog("left listener = " + leftListenerName);
		df.sageutils.Util.debugLog("back listener = " + backListenerName);
		df.sageutils.Util.debugLog("back widget id = " + backWidgetId);
		
		// Set before the menu search, so it takes effect even when targetMenu is not found.
		SageApi.api("AddGlobalContext", new Object[]{"gBackgroundImage", targetMenuBackground});
		
		Object[] menus = (Object[])SageApi.api("GetWidgetsByType", new Object[]{"Menu"});
		
		Object menu = null;
		
		for (Object m : menus)
		{
			String name = (String)SageApi.api("GetWidgetName", new Object[] {m});
			
			// The first match wins. Later menus with the same name are left untouched.
			if (name.equalsIgnoreCase(targetMenu))
			{
				menu = m;
				break;
			}
		}
		
		df.sageutils.Util.debugLog("menu=" + menu);
		
		if (menu != null)
		{
			// The new listeners are attached before the old ones are removed, so the menu always
			// has a Back and a Left handler during the swap.
			Object backListener = SageApi.api("AddWidget", new Object[]{"Listener"});
			SageApi.api("SetWidgetName", new Object[]{backListener, "Back"});
			SageApi.api("AddWidgetChild", new Object[]{menu, backListener});
			
			Object leftListener = SageApi.api("AddWidget", new Object[]{"Listener"});
			SageApi.api("SetWidgetName", new Object[]{leftListener, "Left"});
			SageApi.api("AddWidgetChild", new Object[]{menu, leftListener});
			
			// Both new listeners share a single action that returns to the home menu
			Object action = SageApi.api("AddWidget", new Object[]{"Action"});
			// An Action widget's name holds the expression it runs, here the Home command.
			SageApi.api("SetWidgetName", new Object[]{action, "SageCommand(\"Home\")"});
			SageApi.api("AddWidgetChild", new Object[]{leftListener, action});
			SageApi.api("AddWidgetChild", new Object[]{backListener, action});
			
			if (leftListenerName != null)
			{
				// Looks up a Listener child of the menu by name. A null result or a null name
				// skips removal.
				Object oldLeftListener = SageApi.api("GetWidgetChild", new Object[]{menu, "Listener", leftListenerName});

				if (oldLeftListener != null)
				{
					SageApi.api("RemoveWidgetChild", new Object[] {menu, oldLeftListener});
					df.sageutils.Util.debugLog("old left listener removed");
				}
			}

			if (backListenerName != null)
			{
				Object oldBackListener = SageApi.api("GetWidgetChild", new Object[]{menu, "Listener", backListenerName});

				if (oldBackListener != null)
				{
					SageApi.api("RemoveWidgetChild", new Object[] {menu, oldBackListener});
					df.sageutils.Util.debugLog("old back listener removed");
				}
			}
			
			if (backWidgetId != null)
			{
				// backWidgetId is a widget symbol, not a name. If no widget has that symbol, the
				// link step is skipped.
				Object linkWidget = SageApi.api("FindWidgetBySymbol", new Object[]{backWidgetId});
				df.sageutils.Util.debugLog("link widget = " + linkWidget);
				
				if (linkWidget != null)
				{
					Object[] children = (Object[])SageApi.api("GetWidgetChildren", new Object[]{linkWidget});
					
					for (Object child : children)
					{
						// Only Menu and Action children are removed, so the widget's other
						// children stay and its old navigation target is cut off.
						if ((SageApi.stringApi("GetWidgetType", child).equals("Menu")) ||
							(SageApi.stringApi("GetWidgetType", child).equals("Action")))
						{
							SageApi.api("RemoveWidgetChild", new Object[] {linkWidget, child});
							df.sageutils.Util.debugLog("child widget " + child + " removed");
						}
					}
					
					// The same action widget now also hangs under the link widget, so all three
					// paths lead Home.
					SageApi.api("AddWidgetChild", new Object[]{linkWidget, action});
					df.sageutils.Util.debugLog("link created");
				}
			}
		}
	}
}
