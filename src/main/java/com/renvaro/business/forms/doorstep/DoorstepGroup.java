package com.renvaro.business.forms.doorstep;

import com.renvaro.android.app.AndroidContext;
import com.renvaro.common.StringUtils;
import com.renvaro.core.FileLocator;
import com.renvaro.forms.structure.XmlUtils;
import com.renvaro.logging.Logger;
import com.renvaro.services.logging.LogLevel;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.xml.sax.SAXException;

/**
 * The tree of doorstep schedules, read from a reference-data file or a raw resource:
 * {@code <Doorstep><Level id=".." caption=".." image=".." requiresLocation="false">...</Level></Doorstep>},
 * levels nested up to five deep. A file that can't be read gives an empty tree.
 */
public class DoorstepGroup {

    private final List<DoorstepLevel> levels = new ArrayList<>();

    /**
     * Read failures, including a missing file, are logged rather than thrown and leave the tree
     * empty.
     */
    public DoorstepGroup(String filename) {
        try {
            // load closes the stream.
            load(new FileInputStream(FileLocator.getFile(filename)));
        } catch (IOException e) {
            Logger.log(LogLevel.Error, "Doorstep file " + filename + " can't be read: " + e.getMessage());
        }
    }

    /**
     * Like the file constructor, a failure is logged and leaves the tree empty.
     */
    public DoorstepGroup(int resourceId) {
        try {
            load(AndroidContext.getContext().getResources().openRawResource(resourceId));
        } catch (IOException e) {
            Logger.log(LogLevel.Error, "Doorstep resource can't be read: " + e.getMessage());
        }
    }

    private void load(InputStream input) throws IOException {
        try {
            Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input).getDocumentElement();
            // Top-level levels have no parent.
            readLevels(root, null, levels);
        } catch (SAXException | ParserConfigurationException e) {
            // Parse errors are rewrapped as IOException, so both constructors handle a single
            // exception type.
            throw new IOException(e.getMessage(), e);
        } finally {
            // Runs after a good parse and after a failure alike.
            input.close();
        }
    }

    private static void readLevels(Element parentElement, DoorstepLevel parent, List<DoorstepLevel> into) {
        for (Element element : XmlUtils.children(parentElement, "Level")) {
            DoorstepLevel level = new DoorstepLevel(element.getAttribute("id"), element.getAttribute("caption"),
                    element.getAttribute("image"), Boolean.parseBoolean(element.getAttribute("requiresLocation")), parent);
            // Each child gets this level as its parent, and its own children are read before it is
            // added.
            readLevels(element, level, level.getChildren());
            into.add(level);
        }
    }

    public List<DoorstepLevel> getLevels() {
        return levels;
    }

    /**
     * Follows the ids down the tree, one id a level, stopping at the first empty id. Null when an
     * id is not found or the first id is empty.
     */
    public DoorstepLevel findSchedule(String[] ids) {
        // Example: ids {"A", "B", null} return level B under A. {null, "B"} returns null without
        // looking at B.
        DoorstepLevel found = null;
        List<DoorstepLevel> candidates = levels;
        for (String id : ids) {
            if (StringUtils.isNullOrEmpty(id)) {
                // Ids after an empty one are ignored, even when they are not empty.
                break;
            }
            DoorstepLevel match = null;
            for (DoorstepLevel level : candidates) {
                if (id.equals(level.getId())) {
                    match = level;
                    break;
                }
            }
            if (match == null) {
                // One missing id fails the whole path. The deepest match so far is not returned.
                return null;
            }
            found = match;
            // The next id is looked for only among this match's children.
            candidates = match.getChildren();
        }
        return found;
    }
}
