package com.jalvibex.library.resourcestore;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Event files live in one numbered folder per launch: <root>/<fragment>/<name>.<kind>, where name
 * is the file name of the fragment's path (a video file or a plain name) and kind the event kind,
 * e.g. "3/session_1700000000000.logs". Files straight under the root (the general internal log)
 * belong to no fragment. A launch takes the number after the highest folder left.
 */
public class FragmentStore {

    private final File root;
    private final int current;

    public FragmentStore(File root) {
        this.root = root;

        int last = -1;
        for (int fragment : fragmentFolders()) {
            last = Math.max(last, fragment);
        }
        current = last + 1;
    }

    public int currentFragment() {
        return current;
    }

    public String fragmentPath(String name) {
        return new File(root, new File(name).getName()).getPath();
    }

    public String userTracePath(int fragment, String name) {
        return path(fragment, name, "userTraces");
    }

    public String systemTracePath(int fragment, String name) {
        return path(fragment, name, "systemTraces");
    }

    public String touchEventPath(int fragment, String name) {
        return path(fragment, name, "touchEvents");
    }

    public String userGeneralEventPath(int fragment, String name) {
        return path(fragment, name, "userGeneralEvents");
    }

    public String systemGeneralEventPath(int fragment, String name) {
        return path(fragment, name, "systemGeneralEvents");
    }

    public String logPath(int fragment, String name) {
        return path(fragment, name, "logs");
    }

    public String internalLogPath(int fragment, String name) {
        return path(fragment, name, "internalLogs");
    }

    public String networkEventPath(int fragment, String name) {
        return path(fragment, name, "networkEvents");
    }

    public String networkSupplementPath(int fragment, String name) {
        return path(fragment, name, "networkSupplements");
    }

    public String skippedFramePath(int fragment, String name) {
        return path(fragment, name, "skippedFrames");
    }

    /**
     * Entries straight under the root; with filesOnly, the fragment folders are left out. Never
     * null.
     */
    public File[] getFragmentFiles(final boolean filesOnly) {
        File[] files = root.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return !filesOnly || file.isFile();
            }
        });

        return files == null ? new File[0] : files;
    }

    /**
     * Fragments left by earlier launches.
     */
    public List<Integer> previousFragments() {
        List<Integer> fragments = fragmentFolders();
        fragments.remove(Integer.valueOf(current));
        return fragments;
    }

    /**
     * The names that have event files in the fragment.
     */
    public Set<String> fragmentNames(int fragment) {
        Set<String> names = new TreeSet<>();
        String[] files = new File(root, String.valueOf(fragment)).list();
        if (files != null) {
            for (String file : files) {
                names.add(file.substring(0, file.lastIndexOf('.')));
            }
        }

        return names;
    }

    /**
     * Deletes the event files of the name; a previous fragment's folder goes once it is empty.
     */
    public void delete(int fragment, String name) {
        File folder = new File(root, String.valueOf(fragment));
        final String prefix = new File(name).getName() + ".";
        File[] files = folder.listFiles(new FileFilter() {
            @Override
            public boolean accept(File file) {
                return file.getName().startsWith(prefix);
            }
        });

        if (files != null) {
            for (File file : files) {
                file.delete();
            }
        }

        String[] left = folder.list();
        if (fragment != current && left != null && left.length == 0) {
            folder.delete();
        }
    }

    private String path(int fragment, String name, String kind) {
        return new File(new File(root, String.valueOf(fragment)), new File(name).getName() + "." + kind).getPath();
    }

    private List<Integer> fragmentFolders() {
        List<Integer> fragments = new ArrayList<>();
        File[] folders = getFragmentFiles(false);
        for (File folder : folders) {
            if (folder.isDirectory() && folder.getName().matches("\\d+")) {
                fragments.add(Integer.valueOf(folder.getName()));
            }
        }

        return fragments;
    }
}
