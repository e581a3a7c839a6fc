/*
 * Classpath resource paths: soundPaths index MediaManager.midiData and imagePaths index
 * MediaManager.images, in the same order.
 */
package unnamed;

public final class Resources {
	public static final String[] soundPaths = {
		"/back.mid", "/dialog.mid", "/intro.mid", "/menu_down.mid", "/menu_up.mid", "/question.mid", "/select.mid", "/male.mid", "/female.mid"
	};

	public static final String[] imagePaths = {
		"/menuitem_n.png", "/menuitem_s.png", "/menutitle.png", "/menuheartptr.png", "/backheart3.png", "/backheart2.png", "/backheart1.png",
		"/backheart0.png", "/menu_slon01.png", "/menu_slon02.png", "/menu_slon03.png", "/up.png", "/down.png"
	};
}
