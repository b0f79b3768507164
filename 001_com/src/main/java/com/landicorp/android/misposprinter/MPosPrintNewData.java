/*
 * Collects text lines fixed to page 1, together with images anchored between those lines.
 * addImageLine records lines.size() as the image's position, so the order of add calls decides
 * where each image falls among the text.
 */
package com.landicorp.android.misposprinter;

import android.graphics.Bitmap;

import java.util.ArrayList;

public class MPosPrintNewData {
    public ArrayList<MPosPrintLine> lines = new ArrayList<MPosPrintLine>();
    public ArrayList<ImageInfo> imageInfos = new ArrayList<MPosPrintNewData.ImageInfo>();

    public void addTextLine(byte aliginPos, byte zoom, int degree,
            byte fontType, String content) throws Exception {
        lines.add(new MPosPrintLine(MPosPrintLine.TEXT, aliginPos, zoom,
                (byte) 1, (byte) degree, fontType, content));
    }

    public void addImageLine(int left, int w, int h, Bitmap bm, boolean isreverse) {
        // pos is the index the next text line will get; an image added before any text gets 0.
        imageInfos.add(new ImageInfo(lines.size(), left, w, h, bm, isreverse));
    }

    public class ImageInfo {

        public int pos;

        public int offset;

        public int w;

        public int h;

        public Bitmap bm;

        public boolean isreverse;

        public ImageInfo(int pos, int offset, int w, int h, Bitmap bm,
                boolean isreverse) {
            this.pos = pos;
            this.offset = offset;
            this.w = w;
            this.h = h;
            // Bitmap.createBitmap(bm) is called on the given bitmap, so a null bm fails here.
            this.bm = Bitmap.createBitmap(bm);
            this.isreverse = isreverse;
        }
    }

}
