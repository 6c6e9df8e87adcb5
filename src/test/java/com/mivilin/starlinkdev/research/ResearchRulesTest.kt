/*
 * Unit tests for the plain rules under the research screens, with no Android runtime. Safety is
 * checked on read and non-read command names, and a message type built from a hand-made descriptor
 * shows how toNodes renders fields. WireReader and hexDumpOf are fed byte arrays written as hex
 * through h.
 */
package com.mivilin.starlinkdev.research

import com.google.protobuf.DescriptorProtos.DescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Label.LABEL_REPEATED
import com.google.protobuf.DescriptorProtos.FieldDescriptorProto.Type
import com.google.protobuf.DescriptorProtos.FileDescriptorProto
import com.google.protobuf.Descriptors.FileDescriptor
import com.google.protobuf.DynamicMessage
import com.mivilin.starlinkdev.net.Safety
import com.mivilin.starlinkdev.proto.Node
import com.mivilin.starlinkdev.proto.WireReader
import com.mivilin.starlinkdev.proto.hexDumpOf
import com.mivilin.starlinkdev.proto.toNode
import com.mivilin.starlinkdev.proto.toNodes
import org.junit.Assert.assertEquals
import org.junit.Test

/** Rules under the lab and advanced screens: command safety, reflective tree, raw wire reader, hex dump. */
class ResearchRulesTest {
    /**
     * Turns space-separated hex pairs into bytes; a token that is not hex throws.
     */
    private fun h(s: String) = s.split(" ").map { it.toInt(16).toByte() }.toByteArray()

    @Test
    fun safetyClassifiesCommands() {
        // time and wifi_backhaul_stats count as reads though they have no get_ prefix.
        val reads = listOf("get_status", "dish_get_config", "wifi_get_clients", "transceiver_get_status", "time", "wifi_backhaul_stats")
        // timer is not a read even though it starts with time.
        val others = listOf("reboot", "dish_stow", "dish_set_config", "wifi_set_config", "factory_reset", "timer")
        // Each non-read is marked with !, so a failure shows exactly which names are
        // misclassified.
        assertEquals(reads + others.map { "!$it" }, (reads + others).map { if (Safety.readOnly(it)) it else "!$it" })
        // Of these three, only the wifi_ command targets the router.
        assertEquals(listOf(true, false, false), listOf("wifi_get_clients", "get_status", "dish_get_config").map(Safety::targetsRouter))
    }

    @Test
    fun treeSkipsDefaultsMasksSecretsSummarisesSeriesAndListsUnknownFields() {
        val m = DescriptorProto.newBuilder().setName("T")
        // Fields are numbered 1 to 5 in list order; indices 2 and 3, which are s and few, are
        // repeated.
        listOf("wifi_psk" to Type.TYPE_STRING, "n" to Type.TYPE_INT32, "s" to Type.TYPE_DOUBLE, "few" to Type.TYPE_INT32, "on" to Type.TYPE_BOOL)
            .forEachIndexed { i, (name, t) ->
                m.addField(FieldDescriptorProto.newBuilder().setName(name).setNumber(i + 1).setType(t).apply { if (i in 2..3) label = LABEL_REPEATED })
            }
        // The file uses proto3 syntax, so scalar fields carry no presence: a zero or false sent on
        // the wire reads back as unset.
        val t = FileDescriptor.buildFrom(FileDescriptorProto.newBuilder().setName("t.proto").setSyntax("proto3").addMessageType(m).build(), arrayOf()).messageTypes[0]
        // The secret is set so the test can show it is masked, not printed. s then gets 13 values,
        // enough to be summarised, and few gets only 2, which are listed in full.
        val b = DynamicMessage.newBuilder(t).setField(t.findFieldByName("wifi_psk"), "hunter2")
        (1..13).forEach { b.addRepeatedField(t.findFieldByName("s"), it.toDouble()) }
        (1..2).forEach { b.addRepeatedField(t.findFieldByName("few"), it) }
        // n = 0 and on = false sent explicitly, then unknown field 9
        val msg = DynamicMessage.parseFrom(t, b.build().toByteArray() + h("10 00 28 00 48 05"))
        // Expected results: n and on vanish, and the secret becomes dots. The 13-value series
        // gives min 1, mean 91 / 13 = 7 and max 13, the short list is joined, and unknown field 9
        // is reported by its number.
        assertEquals(listOf(
            Node("wifi_psk", "••••••"),
            Node("s (13 valeurs)", "min %.3g · moy %.3g · max %.3g".format(1.0, 7.0, 13.0)),
            Node("few (2)", "1, 2"),
            Node("champs inconnus", "9"),
        ), msg.toNodes())
    }

    @Test
    fun wireReaderDecodesEachTypeAndStopsOnTruncation() {
        // Five fields. By the asserted offsets and lengths they span 0+3, 3+9, 12+5, 17+4 and 21+4
        // bytes, 25 in all.
        val good = h("08 96 01 11 00 00 00 00 00 00 f8 3f 1d 00 00 20 40 22 02 6f 6b 2a 02 08 07")
        val f = WireReader.read(good)
        assertEquals(listOf(1 to 0, 2 to 3, 3 to 12, 4 to 17, 5 to 21), f.map { it.number to it.offset })
        // Each length runs from one field's offset to the next, so it includes the field's tag.
        assertEquals(listOf(3, 9, 5, 4, 4), f.map { it.length })
        val n = f.map { it.toNode() }
        assertEquals("varint = 150", n[0].value)
        // For the fixed-width fields only the text after two spaces is compared, so whatever comes
        // before it is not checked.
        assertEquals(listOf("(double 1.5)", "(flottant 2.5)", "délimité, 2 o = \"ok\""), listOf(n[1].value!!.substringAfter("  "), n[2].value!!.substringAfter("  "), n[3].value))
        // A length-delimited body that parses as fields is shown as a submessage, with its own
        // children.
        assertEquals(Node("champ 5 (sous-message, 2 o)", null, listOf(Node("champ 1", "varint = 7"))), n[4])
        // Each tail is a field that cannot be read to its end. The reader stops there and keeps
        // the five complete fields, and the tail serves as the failure message.
        for (tail in listOf("08", "11 00 00", "1d 00", "22 05 68", "08 ff ff ff ff ff ff ff ff ff ff 01", "22 ff ff ff ff ff ff ff ff ff 01", "0b"))
            assertEquals(tail, 5, WireReader.read(good + h(tail)).size)
    }

    @Test
    fun hexDumpRowsAsciiAndCut() {
        // 17 bytes: one full row of 16, plus one zero byte.
        val b = "ABCDEFGHIJKLMNOP".toByteArray() + 0
        val row = "0000  41 42 43 44 45 46 47 48 49 4a 4b 4c 4d 4e 4f 50  ABCDEFGHIJKLMNOP\n"
        // The short row pads its 15 missing bytes at 3 characters each, 45 spaces, so the ASCII
        // column lines up; the zero byte prints as a dot.
        assertEquals(row + "0010  00" + " ".repeat(45) + "  .\n", hexDumpOf(b))
        // With a one-row limit, the dump stops after the first row and states the total size
        // instead.
        assertEquals(row + "… (17 octets au total)", hexDumpOf(b, 1))
    }
}
