package com.brinorio.schema;

import com.brinorio.Message;
import com.brinorio.UUID;
import com.google.protobuf.ByteString;

/**
 * A file kept apart from the object, such as a photo or signature; the value is its id (UUID).
 */
public class AttachmentType extends Primitive<UUID> {
    public AttachmentType(String mediaType) {
        super(UUID.class);
    }

    @Override
    public String getName() {
        return "attachment";
    }

    @Override
    protected Object asJSONImplementation(UUID value) {
        return value.toString();
    }

    @Override
    protected UUID fromJSONImplementation(Object value) {
        return UUID.from((String) value);
    }

    @Override
    protected Message.Value toPbImplementation(Object value) {
        return Message.Value.newBuilder().setType(Message.Value.Type.UUID)
                .setUuid(ByteString.copyFrom(((UUID) value).getBytes())).build();
    }
}
