/* Stand-in of the host platform: a request to download many files as one zip, in folders. */
package kd.bos.fileservice;

public class BatchDownloadRequest {
    private final String name;
    private Dir[] dirs = new Dir[0];

    public BatchDownloadRequest(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Dir[] getDirs() {
        return dirs;
    }

    public void setDirs(Dir[] dirs) {
        this.dirs = dirs;
    }

    /** A folder of the zip. */
    public static class Dir {
        private final String name;
        private File[] files = new File[0];

        public Dir(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }

        public File[] getFiles() {
            return files;
        }

        public void setFiles(File[] files) {
            this.files = files;
        }
    }

    /** A file of a folder: its name and where the file service keeps it. */
    public static class File {
        private final String name;
        private final String url;

        public File(String name, String url) {
            this.name = name;
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public String getUrl() {
            return url;
        }
    }
}
