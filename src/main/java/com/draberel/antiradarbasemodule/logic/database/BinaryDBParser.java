/*
 * Converts between danger objects and a compact binary file, in both directions. A file starts
 * with a two-byte header (version, tree marker) and a counted list of fixed-size danger records.
 * When the marker is nonzero, a depth-first dump of a spatial tree follows, and its leaves refer
 * to those records by position. The public read methods wrap the stream, check the header, read
 * the danger section, optionally restore the tree and close the stream on every path. The write
 * methods follow the same order through a BufferedOutputStream, and multi-byte values use the
 * platform's native byte order on both sides.
 */
package com.draberel.antiradarbasemodule.logic.database;

import com.draberel.antiradarbasemodule.logic.common.LogWriter;
import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerCameraModel;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerPeriod;
import com.draberel.antiradarbasemodule.logic.danger.DangerShotType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.database.BinaryDBPrefs.DangerBinData;
import com.draberel.antiradarbasemodule.logic.database.BinaryDBPrefs.DangerBinDataHeader;
import com.draberel.antiradarbasemodule.logic.database.BinaryDBPrefs.DangerBinPeriodData;
import com.draberel.antiradarbasemodule.logic.database.interfaces.DatabaseParser;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tree.DangersTree;
import com.draberel.antiradarbasemodule.logic.tree.IntegerCounter;
import com.draberel.antiradarbasemodule.logic.tree.Rect;
import com.draberel.antiradarbasemodule.logic.tree.SizedTree;
import com.draberel.antiradarbasemodule.logic.tree.TreeNode;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class BinaryDBParser implements DatabaseParser {
    private final boolean USE_PERIODS = false;

    /**
     * Constructor.
     */
    public BinaryDBParser() {}

    /**
     * Reads dangers list from the given data stream.
     *
     * @param inputStream Input data stream.
     * @return Dangers list or null if parsing failed.
     */
    public List<Danger> dangersFromStream(InputStream inputStream) {
        // Closing this wrapper on any path also closes the caller's stream, since a
        // DataInputStream closes the stream it wraps.
        DataInputStream dataInputStream = new DataInputStream(inputStream);
        DangerBinDataHeader dangerBinDataHeader = readHeader(dataInputStream);
        // A header that could not be read, or any version below 12, rejects the file. The version
        // byte is signed, so a stored value above 127 reads as negative and is rejected too.
        if (dangerBinDataHeader == null || dangerBinDataHeader.version < 12) {
            closeInputStream(dataInputStream);
            return null;
        }
        // Any tree data after the danger section is left unread here. The result is null if the
        // count or any record could not be read.
        List<Danger> dangerList = readDangerSectionFromStream(dataInputStream);
        closeInputStream(dataInputStream);

        return dangerList;
    }

    /**
     * Writes dangers from the given list to the given data stream.
     *
     * @param dangersList Dangers list.
     * @param outputStream Output data stream.
     * @throws RuntimeException if writing fails, for example on a full disk.
     */
    public void writeDangersToStream(List<Danger> dangersList, OutputStream outputStream) {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

        // A zero tree marker tells readers that no tree section follows the dangers.
        DangerBinDataHeader dangerBinDataHeader = new DangerBinDataHeader();
        dangerBinDataHeader.version = BinaryDBPrefs.BINARY_VERSION;
        dangerBinDataHeader.treeMarker = 0;

        // Flushing inside the try lets a late write failure surface as the RuntimeException, while
        // the close in finally only logs its own errors.
        try {
            writeHeaderToStream(dangerBinDataHeader, bufferedOutputStream);
            writeSectionWithDangersToStream(dangersList, bufferedOutputStream);
            bufferedOutputStream.flush();
        } catch (Exception ex) {
            LogWriter.logException(ex);
            throw new RuntimeException(ex);
        } finally {
            closeOutputStream(bufferedOutputStream);
        }
    }

    private void writeSectionWithDangersToStream(
            List<Danger> dangersList, BufferedOutputStream outputStream) throws IOException {
        // Filled while records are written, so each record can store where its periods start in
        // one combined list.
        List<DangerPeriod> allPeriods = new ArrayList<>();
        writeDangerslistToStream(dangersList, allPeriods, outputStream);
    }

    /**
     * Parses dangers tree from data stream.
     *
     * @param dataInputStream Input data stream.
     * @return Dangers tree with sorted dangers list. Null if parsing failed.
     */
    public SizedTree<Danger> treeFromStream(InputStream dataInputStream) {
        // Runs the same header and danger-section checks as dangersFromStream, then reads the
        // optional tree section.
        DataInputStream dataStream = new DataInputStream(dataInputStream);

        DangerBinDataHeader dangerBinDataHeader = readHeader(dataStream);
        if (dangerBinDataHeader == null || dangerBinDataHeader.version < 12) {
            closeInputStream(dataStream);
            return null;
        }
        List<Danger> dangersList = readDangerSectionFromStream(dataStream);
        if (dangersList == null) {
            closeInputStream(dataStream);
            return null;
        }

        TreeNode<Danger> rootNode = null;
        // Only a nonzero marker means a tree section follows. A fresh counter starts the leaves at
        // the first danger of the list.
        if (dangerBinDataHeader.treeMarker != 0) {
            rootNode = readSubtreeFromStream(dataStream, dangersList, new IntegerCounter());
        }
        SizedTree<Danger> sortedTree = DangersTree.dangerSizedTree();
        // A null root comes from either no tree section or one that readSubtreeFromStream
        // rejected. In both cases the tree is rebuilt from the flat list instead.
        if (rootNode != null) {
            sortedTree.setRoot(rootNode);
            // The count is taken from the list, not counted from the leaves.
            sortedTree.setCount(dangersList.size());
        } else {
            sortedTree.rebuildTree(dangersList);
        }

        closeInputStream(dataStream);

        return sortedTree;
    }

    /**
     * Writes dangers tree with sorted dangers list to the given data stream.
     *
     * @param sortedTree Sorted dangers tree.
     * @param outputStream Output data stream.
     * @throws RuntimeException if writing fails, for example on a full disk.
     */
    public void writeTreeToStream(SizedTree<Danger> sortedTree, OutputStream outputStream) {
        BufferedOutputStream bufferedOutputStream = new BufferedOutputStream(outputStream);

        DangerBinDataHeader dangerBinDataHeader = new DangerBinDataHeader();
        dangerBinDataHeader.version = BinaryDBPrefs.BINARY_VERSION;
        // Marker 1 announces the tree section written after the dangers.
        dangerBinDataHeader.treeMarker = 1;

        try {
            writeHeaderToStream(dangerBinDataHeader, bufferedOutputStream);
            // The reader hands dangers to leaves purely by position, so the order of getAllItems
            // must match the leaf order of the depth-first walk below.
            writeSectionWithDangersToStream(sortedTree.getAllItems(), bufferedOutputStream);
            writeSubtreeWithNodeToStream(sortedTree.getRoot(), bufferedOutputStream);
            bufferedOutputStream.flush();
        } catch (Exception ex) {
            LogWriter.logException(ex);
            throw new RuntimeException(ex);
        } finally {
            closeOutputStream(bufferedOutputStream);
        }
    }

    /**
     * Writes one node in pre-order: its 32-byte bounds, then a short. The short is -1 for an inner
     * node, which is followed by its four children, or else the leaf's item count. Only a node
     * with exactly four children is written as inner, and for a leaf only the count is stored, not
     * the items.
     */
    private void writeSubtreeWithNodeToStream(TreeNode node, BufferedOutputStream outputStream) {
        try {
            Rect bounds = node.getBounds();
            writeRectToStream(bounds, outputStream);
            if (node.getChildren().size() == 4) {
                writeShort(outputStream, (short) -1);
                List<TreeNode> childrenNodes = node.getChildren();
                for (int i = 0; i < childrenNodes.size(); ++i) {
                    TreeNode child = childrenNodes.get(i);
                    writeSubtreeWithNodeToStream(child, outputStream);
                }
            } else {
                writeShort(outputStream, (short) node.getItems().size());
            }
        } catch (RuntimeException ex) {
            throw ex;
        } catch (Exception ex) {
            LogWriter.logException(ex);
            throw new RuntimeException(ex);
        }
    }

    /**
     * Rebuilds one node written by writeSubtreeWithNodeToStream. dangerIndex is shared across the
     * whole recursion and points at the next unassigned danger, so leaves take consecutive runs of
     * allDangers in depth-first order. For example, leaves with counts 3 and then 2 take positions
     * 0 to 2 and 3 to 4.
     */
    private TreeNode<Danger> readSubtreeFromStream(
            DataInputStream dataInputStream, List<Danger> allDangers, IntegerCounter dangerIndex) {
        short childrenCount;
        TreeNode<Danger> treeNode = null;
        try {
            Rect bounds = readRectFromStream(dataInputStream);
            treeNode = new TreeNode<>(bounds);

            childrenCount = readShort(dataInputStream);
            // Only -1 or a count of zero or more is valid. A lower value returns null, and each
            // parent passes that null upward.
            if (childrenCount < -1)
                return null;

            boolean hasChildren = (childrenCount == -1);
            if (hasChildren) {
                List<TreeNode<Danger>> childrenNodes = new ArrayList<>();
                for (int i = 0; i < 4; ++i) {
                    TreeNode<Danger> childNode = readSubtreeFromStream(dataInputStream, allDangers, dangerIndex);
                    // A rejected child rejects every ancestor up to the root.
                    if (childNode == null)
                        return null;
                    childrenNodes.add(childNode);
                }
                treeNode.setChildren(childrenNodes);
            } else {
                int numberOfDangersInNode = dangerIndex.getCount() + childrenCount;
                // A leaf that would run past the end of the list rejects the tree. For example,
                // with 5 dangers, index 4 plus a count of 2 gives 6.
                if (numberOfDangersInNode > allDangers.size())
                    return null;
                List<Danger> nodeDangers = new ArrayList<>();
                while (dangerIndex.getCount() < numberOfDangersInNode) {
                    nodeDangers.add(allDangers.get(dangerIndex.getCount()));
                    dangerIndex.increment();
                }
                treeNode.setItems(nodeDangers);
            }
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }
        return treeNode;
    }

    /**
     * Flushes before closing so buffered bytes reach the stream. Failures are only logged, never
     * thrown.
     */
    private void closeOutputStream(BufferedOutputStream outputStream) {
        try {
            outputStream.flush();
            outputStream.close();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Errors on close are logged only, so callers' results are unaffected.
     */
    private void closeInputStream(DataInputStream inputStream) {
        try {
            inputStream.close();
        } catch (Exception e) {
            LogWriter.logException(e);
        }
    }

    /**
     * Reads the int count and then that many records. A count of zero or below yields an empty
     * list, while a failed count read or failed record yields null.
     */
    private List<Danger> readDangerSectionFromStream(DataInputStream dataInputStream) {
        List<Danger> dangerList = null;
        try {
            int numberOfDangers = readInt(dataInputStream);

            ArrayList<DangerBinData> dangersBinData = new ArrayList<>();
            if (numberOfDangers > 0) {
                dangerList = readDangersData(dataInputStream, numberOfDangers, dangersBinData);
                if (dangerList == null)
                    return null;
            } else {
                dangerList = new ArrayList<>();
            }
        } catch (Exception ex) {
            LogWriter.logException(ex);
        }

        return dangerList;
    }

    /**
     * Turns one raw record into a Danger. Coordinates were stored as the raw bits of doubles, so
     * they come back exactly. A date stored as 0, which the writer uses for a missing date, comes
     * back as the epoch Date rather than null.
     */
    private Danger dangerWithBinaryData(DangerBinData binData) {
        double latitude = Double.longBitsToDouble(binData.latitudeLong);
        double longitude = Double.longBitsToDouble(binData.longitudeLong);
        Coord coord = new Coord(latitude, longitude);
        Danger danger = new Danger(DangerType.fromInt(binData.type),
                coord,
                DangerDirectionType.fromInt(binData.directionType),
                Integer.valueOf(binData.direction));

        danger.setObjectIdentifier(binData.objectId);
        danger.setAverageSpeedRelationObjectIdentifer(binData.averageSpeedRelationObjectIdentifier);
        danger.setSpeedLimit(binData.speedLimit);
        danger.setAverageSpeedLimit(binData.averageSpeedLimit);
        danger.setRating(binData.rating);
        danger.setLastConfirmationDate(new Date(binData.lastConfirmationDate));
        danger.setLastDenialDate(new Date(binData.lastDenialDate));
        danger.setShotType(DangerShotType.fromInt(binData.shotType));
        DangerCameraModel dangerCameraModel = DangerCameraModel.fromInt(binData.cameraModel);
        // The camera model travels as a numeric code and becomes its string form here. The writer
        // converts the other way with fromString.
        danger.setCameraModel(dangerCameraModel.getString());
        danger.setFlags(binData.flags);
        // Any nonzero byte counts as regular.
        danger.setRegular(binData.regular != 0);
        danger.setRarityClass(binData.rarityClass);

        return danger;
    }

    private DangerPeriod periodFromBinData(DangerBinPeriodData binData) {
        return DangerPeriod.createPeriod(DangerPeriod.daysSetFromInt(binData.days), binData.start_time,
                binData.end_time, binData.speedLimit);
    }

    /**
     * readFully takes exactly two bytes or throws at end of stream. The bytes are decoded in
     * native order, matching writeShort.
     */
    private static short readShort(DataInputStream dataInputStream) throws IOException {
        byte buffer[] = new byte[2];
        dataInputStream.readFully(buffer);
        return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getShort();
    }

    private static int readInt(DataInputStream dataInputStream) throws IOException {
        byte buffer[] = new byte[4];
        dataInputStream.readFully(buffer);
        return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getInt();
    }

    private static long readLong(DataInputStream dataInputStream) throws IOException {
        byte buffer[] = new byte[8];
        dataInputStream.readFully(buffer);
        return ByteBuffer.wrap(buffer).order(ByteOrder.nativeOrder()).getLong();
    }

    /**
     * Reads a fixed-width field. A zero first byte means the writer had null or empty text, and
     * null is returned.
     */
    private static String readString(DataInputStream dataInputStream, int length) throws IOException {
        byte buffer[] = new byte[length];
        dataInputStream.readFully(buffer);
        if (buffer[0] == 0)
            return null;
        return new String(buffer);
    }

    /**
     * The header is two single bytes, so byte order does not matter here. Any read error gives
     * null, which callers treat as a rejected file.
     */
    private DangerBinDataHeader readHeader(DataInputStream dataInputStream) {
        DangerBinDataHeader binDataHeader = new DangerBinDataHeader();

        try {
            binDataHeader.version = dataInputStream.readByte();
            binDataHeader.treeMarker = dataInputStream.readByte();
        } catch (Exception e) {
            LogWriter.logException(e);
            binDataHeader = null;
        }

        return binDataHeader;
    }

    /**
     * Stops at the first record that cannot be read and returns null, discarding the dangers read
     * so far.
     */
    private List<Danger> readDangersData(
            DataInputStream dataInputStream,
            int numberOfDangers,
            List<DangerBinData> dangersBinData) {
        List<Danger> dangersList = new ArrayList<>();

        for (int i = 0; i < numberOfDangers; i++) {
            DangerBinData dangerBinData = readBinData(dataInputStream);
            if (dangerBinData == null)
                return null;
            dangersBinData.add(dangerBinData);

            Danger danger = dangerWithBinaryData(dangerBinData);
            dangersList.add(danger);
        }

        return dangersList;
    }

    private List<DangerBinPeriodData> readDangerPeriodsData(
            DataInputStream dataInputStream,
            int numberOfPeriods) {
        List<DangerBinPeriodData> periodBinData = new ArrayList<>();
        for (int i = 0; i < numberOfPeriods; i++) {
            DangerBinPeriodData binData = readPeriodData(dataInputStream);
            if (binData == null)
                return null;
            periodBinData.add(binData);
        }

        return periodBinData;
    }

    /**
     * Reads one 79-byte record in the field order writeDangerBinaryDataToStream uses. That is 9
     * bytes of type, direction and speeds, 32 of coordinates and dates, 10 for the identifier and
     * 5 for rating and codes. Then come 4 bytes of flags, 10 for the second identifier, 1 for
     * regular and 8 for the period index and count. Any short read makes the whole record null.
     */
    private DangerBinData readBinData(DataInputStream dataInputStream) {
        DangerBinData binData = new DangerBinData();
        try {
            binData.type = readShort(dataInputStream);
            binData.directionType = dataInputStream.readByte();
            binData.direction = readShort(dataInputStream);
            binData.speedLimit = readShort(dataInputStream);
            binData.averageSpeedLimit = readShort(dataInputStream);
            binData.latitudeLong = readLong(dataInputStream);
            binData.longitudeLong = readLong(dataInputStream);
            binData.lastConfirmationDate = readLong(dataInputStream);
            binData.lastDenialDate = readLong(dataInputStream);
            // The reader takes a fixed 10 bytes here. The writer pads or cuts each identifier to
            // 10 bytes, so the following fields stay aligned.
            binData.objectId = readString(dataInputStream, 10);
            binData.rating = readShort(dataInputStream);
            binData.rarityClass = dataInputStream.readByte();
            binData.shotType = dataInputStream.readByte();
            binData.cameraModel = dataInputStream.readByte();
            binData.flags = readInt(dataInputStream);
            binData.averageSpeedRelationObjectIdentifier = readString(dataInputStream, 10);
            binData.regular = dataInputStream.readByte();
            binData.firstPeriodIndex = readInt(dataInputStream);
            binData.periodsCount = readInt(dataInputStream);
        } catch (Exception e) {
            LogWriter.logException(e);
            binData = null;
        }
        return binData;
    }

    private DangerBinPeriodData readPeriodData(DataInputStream dataInputStream) {
        DangerBinPeriodData binData = new DangerBinPeriodData();
        try {
            binData.days = dataInputStream.readByte();
            binData.start_time = readInt(dataInputStream);
            binData.end_time = readInt(dataInputStream);
            binData.speedLimit = readShort(dataInputStream);
        } catch (Exception e) {
            LogWriter.logException(e);
            binData = null;
        }
        return binData;
    }

    /**
     * A rectangle is four doubles stored as raw bits, 32 bytes in x, y, width, height order,
     * matching writeRectToStream.
     */
    private Rect readRectFromStream(DataInputStream dataInputStream) throws IOException {
        long xBits = readLong(dataInputStream);
        long yBits = readLong(dataInputStream);
        long widthBits = readLong(dataInputStream);
        long heightBits = readLong(dataInputStream);
        return new Rect(
                Double.longBitsToDouble(xBits),
                Double.longBitsToDouble(yBits),
                Double.longBitsToDouble(widthBits),
                Double.longBitsToDouble(heightBits)
        );
    }

    /**
     * Uses the same ByteOrder.nativeOrder() as readShort, so both sides agree on byte order.
     */
    private static void writeShort(OutputStream outputStream, short value) throws IOException {
        byte bytes[] = ByteBuffer.allocate(2).order(ByteOrder.nativeOrder()).putShort(value).array();
        outputStream.write(bytes);
    }

    private static void writeInt(OutputStream outputStream, int value) throws IOException {
        byte bytes[] = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder()).putInt(value).array();
        outputStream.write(bytes);
    }

    private static void writeLong(OutputStream outputStream, long value) throws IOException {
        byte bytes[] = ByteBuffer.allocate(8).order(ByteOrder.nativeOrder()).putLong(value).array();
        outputStream.write(bytes);
    }

    /**
     * write(int) keeps only the low eight bits, so each header field takes exactly one byte.
     */
    private void writeHeaderToStream(DangerBinDataHeader binDataHeader, OutputStream outputStream)
            throws IOException {
        outputStream.write(binDataHeader.version);
        outputStream.write(binDataHeader.treeMarker);
    }

    /**
     * Writes the count, then each record. firstPeriodIndex is the running total of earlier
     * dangers' periods: dangers with 2, 0 and 3 periods get 0, 2 and 2.
     */
    private void writeDangerslistToStream(
            List<Danger> dangerList, List<DangerPeriod> allPeriods, OutputStream outputStream)
            throws IOException {
        int numberOfDangers = dangerList.size();
        writeInt(outputStream, numberOfDangers);

        for (int i = 0; i < numberOfDangers; ++i) {
            Danger danger = dangerList.get(i);
            // Index of the danger's first period within all periods collected so far
            writeDangerBinaryDataToStream(danger, allPeriods.size(), outputStream);
            allPeriods.addAll(danger.getPeriods());
        }
    }

    private void writeDangerBinaryDataToStream(
            Danger danger, int firstPeriodIndex, OutputStream outputStream) throws IOException {

        // Enum values and numbers are narrowed by casts, so anything outside the short or byte
        // range keeps only its low bits.
        writeShort(outputStream, (short) danger.getType().getValue());
        outputStream.write((byte)danger.getDirectionType().getValue());
        writeShort(outputStream, (short)danger.getDirection());
        writeShort(outputStream, (short)danger.getSpeedLimit());
        writeShort(outputStream, (short)danger.getAverageSpeedLimit());
        // Raw double bits keep coordinates exact through a round trip.
        long latitude = Double.doubleToLongBits(danger.getCoord().getLatitude());
        long longitude = Double.doubleToLongBits(danger.getCoord().getLongitude());
        writeLong(outputStream, latitude);
        writeLong(outputStream, longitude);

        Date lastConfirmationDate = danger.getLastConfirmationDate();
        // A missing date is written as 0.
        long confirmationTime = 0L;
        if (lastConfirmationDate != null) {
            confirmationTime = lastConfirmationDate.getTime();
        }
        Date lastDenialDate = danger.getLastDenialDate();
        long denialTime = 0L;
        if (lastDenialDate != null) {
            denialTime = lastDenialDate.getTime();
        }
        writeLong(outputStream, confirmationTime);
        writeLong(outputStream, denialTime);

        // The identifier is padded with zero bytes or cut to exactly 10 bytes. The reader always
        // consumes 10.
        writeFixedString(outputStream, danger.getObjectIdentifier(), 10);
        writeShort(outputStream, (short) danger.getRating());
        writeByte(outputStream, (byte) danger.getRarityClass());
        writeByte(outputStream, (byte) danger.getShotType().getValue());
        // The camera model string is mapped to its numeric code for the byte field.
        DangerCameraModel dangerCameraModel = DangerCameraModel.fromString(danger.getCameraModel());
        writeByte(outputStream, (byte) dangerCameraModel.getValue());
        writeInt(outputStream, danger.getFlags());
        writeFixedString(outputStream, danger.getAverageSpeedRelationObjectIdentifer(), 10);
        writeByte(outputStream, (byte) (danger.isRegular() ? 1 : 0));
        writeInt(outputStream, firstPeriodIndex);
        writeInt(outputStream, danger.getPeriods().size());
    }

    private static void writeByte(OutputStream outputStream, byte value) throws IOException {
        outputStream.write(value);
    }

    /**
     * Writes one byte per char, its low eight bits, with no length prefix. writeFixedString
     * supplies the fixed width.
     */
    private static void writeString(OutputStream outputStream, String value) throws IOException {
        int length = value.length();
        for (int i = 0; i < length; i++) {
            char character = value.charAt(i);
            byte byteValue = (byte) character;
            outputStream.write(byteValue);
        }
    }

    /**
     * Null becomes empty, and text is cut or zero-padded to exactly length bytes. For example,
     * "AB" with length 10 writes A, B and eight zero bytes. A null value writes ten zeros, which
     * readString turns back into null.
     */
    private static void writeFixedString(OutputStream outputStream, String value, int length) throws IOException {
        String text = (value == null) ? "" : value;
        if (text.length() > length)
            text = text.substring(0, length);
        writeString(outputStream, text);
        for (int i = text.length(); i < length; i++)
            outputStream.write(0);
    }

    private void writePeriodsToStream(List<DangerPeriod> allPeriods, BufferedOutputStream outputStream) throws IOException {
        writeInt(outputStream, allPeriods.size());
        for (int i = 0; i < allPeriods.size(); ++i) {
            DangerPeriod period = allPeriods.get(i);
            writePeriodToStream(period, outputStream);
        }
    }

    private void writePeriodToStream(DangerPeriod period, BufferedOutputStream outputStream) throws IOException {
        int days = DangerPeriod.daysIntegerFromSet(period.getDays());
        writeByte(outputStream, (byte) days);
        writeInt(outputStream, period.getPeriodStart());
        writeInt(outputStream, period.getPeriodEnd());
        writeShort(outputStream, (short) period.getSpeedLimit());
    }

    /**
     * Stores the raw bits of each double so bounds come back bit for bit.
     */
    private void writeRectToStream(Rect bounds, BufferedOutputStream outputStream) throws IOException {
        long xBits = Double.doubleToLongBits(bounds.x);
        long yBits = Double.doubleToLongBits(bounds.y);
        long widthBits = Double.doubleToLongBits(bounds.width);
        long heightBits = Double.doubleToLongBits(bounds.height);
        writeLong(outputStream, xBits);
        writeLong(outputStream, yBits);
        writeLong(outputStream, widthBits);
        writeLong(outputStream, heightBits);
    }
}
