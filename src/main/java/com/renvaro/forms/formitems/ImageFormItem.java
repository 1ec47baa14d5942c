/*
 * Holds a photo item's value as an Android Bitmap. It is decoded from its text through
 * BinaryEncoding and BitmapFactory, and written back as a JPEG at quality 90 encoded the same way.
 */
package com.renvaro.forms.formitems;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.renvaro.common.BinaryEncoding;
import com.renvaro.forms.structure.FormItemInfo;

import java.io.ByteArrayOutputStream;

/**
 * A form item holding a photo; in form data it is a base64 JPEG.
 */
public class ImageFormItem extends TypedFormItem<Bitmap> {

    public static final String FormItemType = "Image";

    public ImageFormItem(String caption, FormItemInfo info) {
        super(caption, info);
    }

    @Override
    protected Bitmap parse(String text) {
        // Unlike the other types the text isn't trimmed, so only a truly empty string means no
        // value.
        if (text.isEmpty()) {
            return null;
        }
        byte[] bytes = BinaryEncoding.decode(text);
        // BitmapFactory returns null for bytes it can't decode as an image, so such data leaves no
        // value rather than raising an error.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    @Override
    protected String format(Bitmap value) {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Quality 90 is lossy, so a bitmap read back after saving need not equal the one stored.
        value.compress(Bitmap.CompressFormat.JPEG, 90, output);
        return BinaryEncoding.encode(output.toByteArray());
    }

    @Override
    public String getTypeName() {
        return FormItemType;
    }

    @Override
    public String getUnderlyingTypeName() {
        return "image";
    }

    @Override
    public Class getValueType() {
        return Bitmap.class;
    }
}
