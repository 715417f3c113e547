/*
 * Checks that BinaryDBParser writes dangers to a byte stream and reads them back unchanged, both
 * as a list and as a SizedTree quadtree. Each test writes into an in-memory stream and parses the
 * bytes it produced. Lists are compared with equals and also with describe, which joins each
 * danger's stored fields into one string. A header whose first byte is changed is parsed to null.
 * A tree of 60 dangers is compared by its count, its root's children, its item order and the
 * answer to a nearby query.
 */
package com.draberel.antiradarbasemodule.logic.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.draberel.antiradarbasemodule.logic.danger.Danger;
import com.draberel.antiradarbasemodule.logic.danger.DangerDirectionType;
import com.draberel.antiradarbasemodule.logic.danger.DangerShotType;
import com.draberel.antiradarbasemodule.logic.danger.DangerType;
import com.draberel.antiradarbasemodule.logic.location.Coord;
import com.draberel.antiradarbasemodule.logic.tree.DangersTree;
import com.draberel.antiradarbasemodule.logic.tree.SizedTree;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/** The binary danger database written and read back, as a list and as a quadtree. */
public class BinaryDBParserTest {
    private final BinaryDBParser parser = new BinaryDBParser();

    @Test
    public void dangersReadBackWithEveryStoredField() {
        // Nine decimals of latitude check how much precision survives the round trip.
        Danger camera = new Danger(DangerType.StaticCamera, new Coord(55.751234567, 37.61), DangerDirectionType.Defined, 270);
        camera.setObjectIdentifier("camera0001");
        camera.setSpeedLimit(60);
        camera.setAverageSpeedLimit(50);
        camera.setAverageSpeedRelationObjectIdentifer("cameraEnd1");
        // A negative rating checks that signed values are stored as such.
        camera.setRating(-3);
        camera.setRarityClass(2);
        camera.setShotType(DangerShotType.Back);
        camera.setCameraModel("Mesta");
        // Bits 4 and 8, that is 16 + 256 = 272.
        camera.setFlags(1 << 4 | 1 << 8);
        camera.setRegular(true);
        // describe compares both dates by their millisecond values.
        camera.setLastConfirmationDate(new Date(1700000000000L));
        camera.setLastDenialDate(new Date(1600000000000L));
        // The bump sets only its identifier, so the round trip covers both set and default field
        // values.
        Danger bump = new Danger(DangerType.SpeedBump, new Coord(-33.9, 151.2), DangerDirectionType.All, 0);
        bump.setObjectIdentifier("bump000002");
        List<Danger> dangers = List.of(camera, bump);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        parser.writeDangersToStream(dangers, output);
        List<Danger> read = parser.dangersFromStream(new ByteArrayInputStream(output.toByteArray()));

        // equals and the field-by-field describe are both checked, so any field dropped in writing
        // or reading shows up as a differing string.
        assertEquals(dangers, read);
        assertEquals(describe(dangers), describe(read));
    }

    @Test
    public void aDangerWithABlankRelationIsWrittenWholeAndTheNextOneStaysAligned() {
        // A blank relation (zero bytes in a base file) reads back as null.
        Danger camera = new Danger(DangerType.StaticCamera, new Coord(55.75, 37.61), DangerDirectionType.All, 0);
        camera.setObjectIdentifier("camera0001");
        // A null relation has to be written so that the bump after it still parses from the right
        // position; any shift would change the bump's described fields.
        camera.setAverageSpeedRelationObjectIdentifer(null);
        Danger bump = new Danger(DangerType.SpeedBump, new Coord(55.76, 37.62), DangerDirectionType.All, 0);
        bump.setObjectIdentifier("bump000002");
        List<Danger> dangers = List.of(camera, bump);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        parser.writeDangersToStream(dangers, output);
        List<Danger> read = parser.dangersFromStream(new ByteArrayInputStream(output.toByteArray()));

        assertEquals(describe(dangers), describe(read));
    }

    @Test
    public void aFileOfAnOlderVersionIsRejected() {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        // Even an empty list writes a header whose first byte is read as the file version.
        parser.writeDangersToStream(new ArrayList<>(), output);
        byte[] bytes = output.toByteArray();
        // Changing that byte to 11 gives a version the parser rejects, so dangersFromStream
        // returns null instead of a list.
        bytes[0] = 11;
        assertNull(parser.dangersFromStream(new ByteArrayInputStream(bytes)));
    }

    @Test
    public void theTreeReadBackHoldsTheSameDangersInTheSameLeaves() {
        List<Danger> dangers = new ArrayList<>();
        for (int i = 0; i < 60; i++) {
            // 60 dangers spread over 8 latitudes 0.01 apart, with longitude growing 0.003 per
            // danger from 37.60 to 37.777.
            Danger danger = new Danger(DangerType.StaticCamera, new Coord(55.70 + (i % 8) * 0.01, 37.60 + i * 0.003), DangerDirectionType.All, 0);
            // Identifiers are padded to six digits, for example tree000007.
            danger.setObjectIdentifier(String.format("tree%06d", i));
            dangers.add(danger);
        }
        SizedTree<Danger> tree = DangersTree.dangerSizedTree();
        // rebuildTree fills the tree from the list; it has to be built before it is written.
        tree.rebuildTree(dangers);

        ByteArrayOutputStream output = new ByteArrayOutputStream();
        parser.writeTreeToStream(tree, output);
        SizedTree<Danger> read = parser.treeFromStream(new ByteArrayInputStream(output.toByteArray()));

        assertEquals(60, read.getCount());
        // The read root has four children, so the tree split and was not stored as one leaf.
        assertEquals(4, read.getRoot().getChildren().size());
        // The same identifiers in the same order, so the items come back in the order they were
        // written.
        assertEquals(ids(tree.getAllItems()), ids(read.getAllItems()));
        Coord point = new Coord(55.73, 37.70);
        // A 1000 m query around a point inside the spread must return the same items, in the same
        // order, from both trees.
        assertEquals(ids(tree.itemsNearCoordinate(point, 1000)), ids(read.itemsNearCoordinate(point, 1000)));
    }

    private static List<String> ids(List<Danger> dangers) {
        List<String> result = new ArrayList<>();
        for (Danger danger : dangers) {
            result.add(danger.getObjectIdentifier());
        }
        return result;
    }

    private static List<String> describe(List<Danger> dangers) {
        List<String> result = new ArrayList<>();
        for (Danger d : dangers) {
            // The relation is in brackets, so a null shows as [null] and can be told apart from an
            // empty string.
            result.add(d.getObjectIdentifier() + " " + d.getType() + " " + d.getCoord().getLatitude() + "," + d.getCoord().getLongitude()
                    + " " + d.getDirectionType() + " " + d.getDirection() + " " + d.getSpeedLimit() + " " + d.getAverageSpeedLimit()
                    + " [" + d.getAverageSpeedRelationObjectIdentifer() + "] " + d.getRating() + " " + d.getRarityClass()
                    + " " + d.getShotType() + " " + d.getCameraModel() + " " + d.getFlags() + " " + d.isRegular()
                    + " " + d.getLastConfirmationDate().getTime() + " " + d.getLastDenialDate().getTime());
        }
        return result;
    }
}
