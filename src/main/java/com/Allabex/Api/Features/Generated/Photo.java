/*
 * Pairs a photo's path with its file name for a Feature's photo list; both strings are kept as
 * given, with no check that they agree.
 */
package com.Allabex.Api.Features.Generated;

public final class Photo {

    /*package*/ final String mPath;
    
    /*package*/ final String mFilename;

    public Photo(
            String Path,
            String Filename) {
        this.mPath = Path;
        this.mFilename = Filename;
    }

    public final String getPath() {
        return mPath;
    }

    public final String getFilename() {
        return mFilename;
    }

    /**
     * A missing value prints as null, for example Photo{mPath=null,mFilename=a.jpg}.
     */
    @Override
    public final String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("Photo");
        sb.append("{mPath=").append(mPath);
        sb.append(",mFilename=").append(mFilename);
        sb.append('}');
        
        return sb.toString();
    }
}
