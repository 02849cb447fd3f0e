/*
 * Decides whether a stored message object should trigger a notification for the current user,
 * builds its text and records that it was received. shouldNotify returns true only for data of the
 * configured type whose recipient relationship, if one is configured, points at the current user,
 * and whose received-at attribute, if one is configured, is still null. updateReceivedAt then sets
 * that attribute to the current date and saves, so the same message no longer qualifies once
 * saved.
 */
package com.brinorio.data;

import com.brinorio.FormatString;
import com.brinorio.TypeConversionException;
import com.brinorio.UUID;
import com.brinorio.schema.ObjectType;
import com.brinorio.schema.Relationship;
import com.brinorio.schema.Variable;

import java.util.Date;

public class NotificationConfiguration {

    private ObjectType type;
    private FormatString message;
    private Variable receivedAtField;
    private Relationship recipientField;

    public NotificationConfiguration(ObjectType type, FormatString message, Variable receivedAtField, Relationship recipientField) {
        this.type = type;
        this.message = message;
        this.receivedAtField = receivedAtField;
        this.recipientField = recipientField;
    }

    public boolean shouldNotify(ObjectData message, UUID currentUser) {
        boolean result = false;
        if (message.getType().equals(type.getName())) {
            if (recipientField != null) {
                UUID recipient = message.getBelongsTo().get(recipientField.getName());
                if (recipient == null || !recipient.equals(currentUser)) {
                    return result;
                }
            }

            if (receivedAtField == null || message.getAttributes().get(receivedAtField.getName()) == null) {
                result = true;
            }
        }
        return result;
    }

    public String getMessage(Item item) {
        // Without a format string, the item's display text is used.
        return message == null ? item.getDisplay() : message.format(item);
    }

    public void updateReceivedAt(Item message) throws TypeConversionException {
        if (receivedAtField != null) {
            message.set(receivedAtField.getName(), new Date());
            message.save();
        }
    }
}
