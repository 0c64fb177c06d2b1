/*
 * Writes a brace-delimited, indented text dump of a chip's block tree to a PrintStream. printChip
 * starts with the chip as the root block. printBlock then prints the block's header, its
 * dependencies and its named groups of wires, ports, switches, muxes, connections and child
 * blocks, recursing into the children. All printers share mLevel as the current depth, which
 * incrementHierarchy and decrementHierarchy raise and lower around each nested group.
 */
package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CySharedResources;
import com.caltemex.shared.utils.CyStringUtils;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

public final class CyFitChipPrinter {
  private final CyFitChip mChip;

  private final PrintStream mOut;

  /**
   * Current nesting depth; printIndentedLine writes four spaces per level before each line, so
   * level 2 gives eight spaces.
   */
  private int mLevel;

  private CyFitChipPrinter(PrintStream out, CyFitChip chip) {
    this.mChip = chip;
    this.mOut = out;
    this.mLevel = 0;
  }

  public static void printChip(PrintStream out, CyFitChip chip) {
    CyFitChipPrinter printer = new CyFitChipPrinter(out, chip);

    printer.printBlock(chip);
  }

  /**
   * Copies the items into a new list before sorting, so the block's own collections keep their
   * order.
   */
  private static <T> Collection<T> sort(Collection<T> items, Comparator<? super T> c) {
    List<T> list = new ArrayList<>(items);

    list.sort(c);
    return list;
  }

  private void printBlock(CyFitChipBlock block) {
    // The header shows type then instance, so a block of type A and instance 2 prints as A[2].
    this.printIndentedLine(String.format(CySharedResources.verbatim("%1$s[%2$d]"),
      block.getType(), block.getInstance()));
    this.incrementHierarchy();

    this.printDependency(block);

    // Each group is sorted with CyStringUtils.alphaNumericCompare on item names; connections are
    // sorted by the string form of their wire key instead.
    this.printCollection(sort(block.getWires(),
      (first, second) -> CyStringUtils.alphaNumericCompare(first.getName(), second.getName())
    ), CySharedResources.verbatim("Wires"), this::printWire);
    this.printCollection(sort(block.getPorts(),
      (first, second) -> CyStringUtils.alphaNumericCompare(first.getName(), second.getName())
    ), CySharedResources.verbatim("Ports"), this::printPort);
    this.printCollection(sort(block.getSwitches(),
      (first, second) -> CyStringUtils.alphaNumericCompare(first.getName(), second.getName())
    ), CySharedResources.verbatim("Switches"), this::printSwitch);
    this.printCollection(sort(block.getMuxes(),
      (first, second) -> CyStringUtils.alphaNumericCompare(first.getName(), second.getName())
    ), CySharedResources.verbatim("Muxes"), this::printMux);
    this.printCollection(sort(block.getChildConnections().entrySet(),
      (first, second) -> CyStringUtils.alphaNumericCompare(first.getKey().toString(), second.getKey().toString())
    ), CySharedResources.verbatim("Connections"), this::printConnection);
    this.printCollection(sort(block.getBlocks(),
      (first, second) -> CyStringUtils.alphaNumericCompare(first.getName(), second.getName())
    ), CySharedResources.verbatim("Blocks"), this::printBlock);

    this.decrementHierarchy();
  }

  private void printWire(CyFitChipWire wire) {
    this.printIndentedLine(wire.getName());
  }

  private void printPort(CyFitChipPort port) {
    // Shows the bit range from 0 to width minus one, so a port of width 8 prints as name[0:7],
    // followed by its type and direction.
    this.printIndentedLine(String.format(CySharedResources.verbatim("%1$s[0:%2$d] %3$s %4$s"),
      port.getName(), port.getWidth() - 1, port.getType().toString(), port.getDirection().toString()));
  }

  private void printSwitch(CyFitChipSwitch chipSwitch) {
    this.printIndentedLine(String.format(CySharedResources.verbatim("%1$s %2$s<->%3$s"),
      chipSwitch.getName(), chipSwitch.getWire1().getName(), chipSwitch.getWire2().getName()));
  }

  private void printMux(CyFitChipMux mux) {
    this.printIndentedLine(String.format(CySharedResources.verbatim("%1$s, Capacity %2$d, Directed %3$s"),
      mux.getName(), mux.getCapacity(), Boolean.toString(mux.isDirected())));
    this.incrementHierarchy();

    // Mux inputs and outputs print in their collections' own order, unlike the sorted block
    // groups, each as its own nested group.
    this.printCollection(mux.getInputs(), CySharedResources.verbatim("Inputs:"), this::printWire);
    this.printCollection(mux.getOutputs(), CySharedResources.verbatim("Outputs:"), this::printWire);

    this.decrementHierarchy();
  }

  private void printConnection(Map.Entry<CyFitChipWire, Collection<CyFitChipPortBit>> connection) {
    CyFitChipWire wire = connection.getKey();
    StringBuilder sb = new StringBuilder(wire.getName());

    // Lists every port bit the wire connects to, separated by commas.
    sb.append(CySharedResources.verbatim(" connects to: "))
      .append(CyStringUtils.join(CySharedResources.verbatim(", "), connection.getValue()));
    this.printIndentedLine(sb.toString());
  }

  private void printDependency(CyFitChipBlock block) {
    Collection<CyFitChipBlock> dependentBlocks = this.mChip.getDependencies(block);

    // A block without dependencies prints no Dependency line at all; a null result is treated the
    // same as an empty one.
    if (dependentBlocks == null || dependentBlocks.isEmpty()) {
      return;
    }

    StringBuilder builder = new StringBuilder();
    builder.append(CySharedResources.verbatim("Dependency: "));

    for (CyFitChipBlock dep : dependentBlocks) {
      // Each entry is the type and instance run together with no brackets, so type A with instance
      // 2 gives A2, followed by a comma.
      builder.append(dep.getType());
      builder.append(Integer.toString(dep.getInstance()));
      builder.append(',');
    }

    // Drop the trailing separator.
    builder.delete(builder.length() - 1, builder.length());
    this.printIndentedLine(builder.toString());
  }

  private <T> void printCollection(Collection<T> collection, String group, Consumer<T> printer) {
    // Empty groups are skipped entirely, including their header and braces.
    if (collection.isEmpty()) {
      return;
    }

    this.printIndentedLine(group);
    this.incrementHierarchy();

    for (T item : collection) {
      printer.accept(item);
    }

    this.decrementHierarchy();
  }

  /**
   * The opening brace is printed at the outer level before indenting. Every call must be paired
   * with decrementHierarchy, or all later lines stay indented.
   */
  private void incrementHierarchy() {
    this.printIndentedLine(CySharedResources.verbatim("{"));
    this.mLevel++;
  }

  private void decrementHierarchy() {
    // The level is lowered before printing, so the closing brace lines up with its opening brace.
    this.mLevel--;
    this.printIndentedLine(CySharedResources.verbatim("}"));
  }

  private void printIndentedLine(String data) {
    for (int i = 0; i < this.mLevel; ++i) {
      this.mOut.print(CySharedResources.verbatim("    "));
    }

    this.mOut.println(data);
  }
}
