/*
 * Encodes a PointValueTime into an etsdb byte record and decodes it back; the timestamp is kept
 * outside the bytes and is supplied on both calls. A record is one type byte whose high bit 0x80
 * flags an annotation, then the annotation string when flagged, then a type-specific value.
 * fromByteArray must read fields in exactly the order toByteArray writes them. A single shared
 * instance is handed out by get().
 */
package com.serotonin.m2m2.db.dao.etsdb;

import com.serotonin.m2m2.DataTypes;
import com.serotonin.m2m2.i18n.TranslatableMessage;
import com.serotonin.m2m2.i18n.TranslatableMessageParseException;
import com.serotonin.m2m2.rt.dataImage.AnnotatedPointValueTime;
import com.serotonin.m2m2.rt.dataImage.PointValueTime;
import com.serotonin.m2m2.rt.dataImage.types.AlphanumericValue;
import com.serotonin.m2m2.rt.dataImage.types.BinaryValue;
import com.serotonin.m2m2.rt.dataImage.types.DataValue;
import com.serotonin.m2m2.rt.dataImage.types.ImageValue;
import com.serotonin.m2m2.rt.dataImage.types.MultistateValue;
import com.serotonin.m2m2.rt.dataImage.types.NumericValue;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.etsdb.ByteArrayBuilder;
import org.etsdb.Serializer;

public class PointValueTimeSerializer extends Serializer<PointValueTime> {
    private static final Logger logger = LogManager.getLogger(PointValueTimeSerializer.class.getName());

    private static final PointValueTimeSerializer instance = new PointValueTimeSerializer();

    public static PointValueTimeSerializer get() {
        return instance;
    }

    /**
     * Byte values used for binary values; on read, any byte other than TRUE decodes as false.
     */
    private static final byte FALSE = 0;
    private static final byte TRUE = 1;

    @Override
    public void toByteArray(ByteArrayBuilder b, PointValueTime pvt, long ts) {
        // A null value writes no bytes, and fromByteArray turns such an empty record back into
        // null.
        if (pvt == null) {
            return;
        }

        DataValue value = pvt.getValue();
        int dt = value.getDataType();

        // Store the data type, along with the annotation bit flag.
        if (pvt instanceof AnnotatedPointValueTime) {
            AnnotatedPointValueTime apvt = (AnnotatedPointValueTime) pvt;
            // An annotation without a message is written like a plain value and reads back as a
            // plain PointValueTime.
            if (apvt.getSourceMessage() == null)
                b.put((byte) dt);
            else {
                // The type code must fit in the low seven bits; for example, a code of 3 with a
                // message is written as 0x83.
                b.put((byte) (dt | 0x80));
                b.putString(apvt.getSourceMessage().serialize());
            }
        }
        else
            b.put((byte) dt);

        // Store the value.
        switch (dt) {
            case DataTypes.BINARY:
                b.put(value.getBooleanValue() ? TRUE : FALSE);
                break;
            case DataTypes.MULTISTATE:
                b.putInt(value.getIntegerValue());
                break;
            case DataTypes.NUMERIC:
                b.putDouble(value.getDoubleValue());
                break;
            case DataTypes.ALPHANUMERIC:
                b.putString(value.getStringValue());
                break;
            case DataTypes.IMAGE: // its id and image type
                // The image value is stored as its long id followed by its int type, the same
                // order fromByteArray reads them.
                b.putLong((Long) value.getObjectValue());
                b.putInt(((ImageValue) value).getType());
                break;
            default:
                // Writing an unknown type throws, whereas reading one returns null.
                throw new RuntimeException("Invalid data type: " + dt);
        }
    }

    @Override
    public PointValueTime fromByteArray(ByteArrayBuilder b, long ts) {
        DataValue value;
        int dt;
        TranslatableMessage sourceMessage = null;

        // An empty record yields null, which the DAO's query callbacks skip.
        if (b.getAvailable() == 0) {
            return null;
        }

        // Read the data type.
        dt = b.get() & 0xff;

        // Read the annotation
        if ((dt & 0x80) == 0x80)
            try {
                // The annotation string sits directly after the type byte, as toByteArray writes
                // it.
                sourceMessage = TranslatableMessage.deserialize(b.getString());
            }
            catch (TranslatableMessageParseException e) {
                // If we can't convert the annotation, just skip the whole value.
                if (logger.isDebugEnabled())
                    logger.debug("Can't deserialize annotation", e);
                return null;
            }

        // Clear off the bit we just used.
        dt = dt & 0x7f;

        // Read the value.
        switch (dt) {
            case DataTypes.BINARY:
                value = new BinaryValue(b.get() == TRUE);
                break;
            case DataTypes.MULTISTATE:
                value = new MultistateValue(b.getInt());
                break;
            case DataTypes.NUMERIC:
                value = new NumericValue(b.getDouble());
                break;
            case DataTypes.ALPHANUMERIC:
                value = new AlphanumericValue(b.getString());
                break;
            case DataTypes.IMAGE:
                value = new ImageValue(b.getLong(), b.getInt());
                break;
            default:
                if (logger.isDebugEnabled())
                    logger.debug("Invalid data type"+dt);
                // Unknown type codes are only logged at debug level and yield null instead of an
                // exception.
                return null;
        }

        // Create the PVT.
        if (sourceMessage != null)
            return new AnnotatedPointValueTime(value, ts, sourceMessage);
        // A null message here means the flag bit was unset, so a plain PointValueTime with the
        // given timestamp is built.
        return new PointValueTime(value, ts);
    }
}
