package com.caltemex.shared.fitter;

import com.caltemex.shared.CyEnvironment;
import com.caltemex.shared.CyErr;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;
import com.caltemex.shared.CyRsltOrErr;
import com.caltemex.shared.fitter.fitlib.CyFitDesign;
import com.caltemex.shared.fitter.fitlib.CyFitDesignCell;
import com.caltemex.shared.fitter.fitlib.CyFitDesignSignal;
import com.caltemex.shared.fitter.fitlib.CyFitDesignTerm;
import com.caltemex.shared.fitter.fitlib.ICyFitMapper;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

/**
 * Basic CyFitter Mapper.
 */
@CyImmutable
public class CyFitBasicMapper
    implements ICyFitMapper
{
    /**
     * Maps the logical representation of the design to the physical representation that
     * is understood by the chip.
     *
     * @param design The design to map
     */
    @Override
    public CyRsltOrErr<CyFitDesign.Physical> map(@NotNull final CyFitDesign.Logical design)
    {
        // Any validation error aborts mapping. All messages are joined, one per line, into a
        // single CyErr.
        final List<CyErr> grpErrs = design.validate();
        if (grpErrs.isEmpty())
        {
            final CyFitDesign.Physical physical = new CyFitDesign.Physical();
            // Maps each logical terminal to its physical copy. It is filled while cells are copied
            // and read while signals are copied, so every cell must be copied before any signal.
            final ConcurrentHashMap<CyFitDesignTerm, CyFitDesignTerm> termMap =
                new ConcurrentHashMap<>();

            for (final CyFitDesignCell cell : design.getCells())
            {
                physical.addCell(copy(cell, termMap));
            }

            for (final CyFitDesignSignal signal : design.getSignals())
            {
                physical.addSignal(copy(termMap, signal));
            }

            return new CyRsltOrErr<>(physical);
        }
        else
        {
            final StringBuilder sbErr = new StringBuilder();
            for (final CyErr err : grpErrs)
            {
                sbErr.append(err.getMessage()).append(CyEnvironment.NEW_LINE);
            }

            return new CyRsltOrErr<>(new CyErr(sbErr.toString()));
        }
    }

    /**
     * Maps the logical representation of a cell to a physical one.
     *
     * @param cell The cell to map
     */
    @Override
    public CyRsltOrErr<CyFitDesignCell> map(@NotNull final CyFitDesignCell cell)
    {
        // A null terminal map records no terminal mappings; no signals are mapped here.
        return new CyRsltOrErr<>(copy(cell, null));
    }

    /**
     * Creates a copy of the given cell converting logical objects to physical.
     *
     * @param cell The cell to copy
     * @param termMap Terminal mappings from original terminal to the physical one
     *
     * @return Copy of the cell
     */
    private static CyFitDesignCell copy(@NotNull final CyFitDesignCell cell,
                                        final Map<CyFitDesignTerm, CyFitDesignTerm> termMap)
    {
        final Collection<CyFitDesignTerm> terms = new LinkedList<>();
        // Terminals are recreated with the same name, width, type and direction, in their original
        // order.
        for (final CyFitDesignTerm term : cell.getTerminals())
        {
            final CyFitDesignTerm physical =
                new CyFitDesignTerm(term.getName(), term.getWidth(), term.getType(),
                                    term.getDirection());
            terms.add(physical);
            if (termMap != null)
            {
                termMap.put(term, physical);
            }
        }

        // ConcurrentHashMap rejects null keys and values, so a property with a null key or null
        // value throws NullPointerException.
        final Map<String, String> properties = new ConcurrentHashMap<>();
        for (final Map.Entry<String, String> entry : cell.getProperties().entrySet())
        {
            properties.put(entry.getKey(), entry.getValue());
        }

        return new CyFitDesignCell(cell.getName(), cell.getType(), terms, properties);
    }

    /**
     * Creates a copy of a signal by mapping logical objects to physical.
     *
     * @param termMap The terminal map
     * @param signal The signal to map
     *
     * @return Mapped signal
     */
    private CyFitDesignSignal copy(@NotNull final Map<CyFitDesignTerm, CyFitDesignTerm> termMap,
                                   @NotNull final CyFitDesignSignal signal)
    {
        // The targets are copied so removeFirst leaves the logical signal unchanged. A signal with
        // no targets throws NoSuchElementException.
        final LinkedList<CyPair<CyFitDesignTerm, Integer>> targets =
            new LinkedList<>(signal.getTargets());
        final CyPair<CyFitDesignTerm, Integer> source = signal.getSource();
        // A terminal that belongs to no copied cell maps to null.
        final CyFitDesignTerm physicalSource = termMap.get(source.getItem1());

        // The first target goes to the constructor; the remaining ones are added afterwards in
        // their original order.
        final CyPair<CyFitDesignTerm, Integer> first = targets.removeFirst();
        final CyFitDesignTerm physicalFirst = termMap.get(first.getItem1());

        final CyFitDesignSignal physical =
            new CyFitDesignSignal(signal.getName(), physicalSource, source.getItem2(),
                                  physicalFirst, first.getItem2());
        for (final CyPair<CyFitDesignTerm, Integer> target : targets)
        {
            physical.addTarget(termMap.get(target.getItem1()), target.getItem2());
        }

        return physical;
    }
}
