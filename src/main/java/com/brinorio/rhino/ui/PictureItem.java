package com.brinorio.rhino.ui;

import com.brinorio.CodeError;
import com.brinorio.FormatString;
import com.brinorio.schema.AttachmentType;
import com.brinorio.schema.Type;
import com.brinorio.schema.UndefinedError;

/**
 * Takes a photo ("camera", the default), picks one ("gallery") or either ("any") into an
 * attachment binding, and names a function to call with the new attachment's id.
 */
public class PictureItem extends ViewItem {
    private String bind;
    private String source;
    private String onCapture;

    public PictureItem(View view, FormatString label, String bind, String source, String onCapture) throws CodeError {
        super(view, label);
        this.bind = bind;
        this.source = source == null ? "camera" : source;
        this.onCapture = onCapture;

        Type type = view.getExpressionType(bind);
        if (type == null) {
            throw new UndefinedError(bind);
        }
        if (!(type instanceof AttachmentType)) {
            throw new UndefinedError(bind, "is not a photo or attachment");
        }
    }

    @Override
    public String getBinding() {
        return bind;
    }

    @Override
    public boolean isEditable() {
        return true;
    }

    public String getSource() {
        return source;
    }

    public String getOnCapture() {
        return onCapture;
    }
}
