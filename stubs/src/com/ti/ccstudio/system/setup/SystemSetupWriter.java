package com.ti.ccstudio.system.setup;

/**
 * Stand-in for the host IDE's target setup writer: only its setup item (a device or connection
 * description file) is used.
 */
public class SystemSetupWriter {

    public static class SetupItem {

        public final String fileName;

        public SetupItem(String fileName) {
            this.fileName = fileName;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof SetupItem && ((SetupItem) o).fileName.equals(fileName);
        }

        @Override
        public int hashCode() {
            return fileName.hashCode();
        }

        @Override
        public String toString() {
            return fileName;
        }
    }
}
