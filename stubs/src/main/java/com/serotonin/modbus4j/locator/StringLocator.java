/* Stand-in for modbus4j's StringLocator: text in consecutive registers, two characters per register, first
   character in the high byte. CHAR is fixed length; VARCHAR ends at the first zero byte. */
package com.serotonin.modbus4j.locator;

import com.serotonin.modbus4j.base.ModbusUtils;
import com.serotonin.modbus4j.code.DataType;

import java.nio.charset.Charset;
import java.util.Arrays;

public class StringLocator extends BaseLocator<String> {
    private final int dataType;
    private final int registerCount;
    private final Charset charset;

    /** registerCount 0 means no fixed length: the text takes as many registers as it needs. */
    public StringLocator(int slaveId, int range, int offset, int dataType, int registerCount, Charset charset) {
        super(slaveId, range, offset);
        this.dataType = dataType;
        this.registerCount = registerCount;
        this.charset = charset;
    }

    @Override
    public int getDataType() {
        return dataType;
    }

    @Override
    public int getRegisterCount() {
        return registerCount;
    }

    /** Reads registerCount registers, or fewer when data ends first. */
    @Override
    public String bytesToValueRealOffset(byte[] data, int offset) {
        int length = data.length - offset;
        if (registerCount > 0)
            length = Math.min(length, registerCount * 2);
        if (dataType == DataType.VARCHAR) {
            for (int i = 0; i < length; i++) {
                if (data[offset + i] == 0) {
                    length = i;
                    break;
                }
            }
        }
        return new String(data, offset, length, charset);
    }

    /** Pads with zero bytes (or cuts) to registerCount registers; without a fixed length a VARCHAR gets a zero end. */
    @Override
    public short[] valueToShorts(String value) {
        byte[] bytes = value.getBytes(charset);
        int length = registerCount * 2;
        if (registerCount <= 0) {
            length = dataType == DataType.VARCHAR ? bytes.length + 1 : bytes.length;
            length += length % 2;
        }
        bytes = Arrays.copyOf(bytes, length);
        short[] shorts = new short[length / 2];
        for (int i = 0; i < shorts.length; i++)
            shorts[i] = ModbusUtils.toShort(bytes[i * 2], bytes[i * 2 + 1]);
        return shorts;
    }
}
