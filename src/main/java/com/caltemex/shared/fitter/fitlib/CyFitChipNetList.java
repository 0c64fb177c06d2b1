package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyConst;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CyPair;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.validation.constraints.NotNull;

@CyImmutable
public class CyFitChipNetList {
	
	@CyConst
	public final Collection<CyFitChipNetGroup> Nets;
	
	public CyFitChipNetList(
			@NotNull Collection<CyFitChipNetGroup> nets) {
		Nets = Collections.unmodifiableCollection(nets);
	}
	
	/**
	 * Each signal becomes its own one-net group, with no locked resources and no allowed IP
	 * patterns.
	 */
	public static CyFitChipNetList create(
			@NotNull CyFitDesign.Physical design, 
			@NotNull Map<CyFitDesignCell, CyFitChipBlock> placements) {
		
		Map<CyFitDesignTerm, CyPair<CyFitChipLocation, CyFitChipPort>> termPortMap = 
				new ConcurrentHashMap<CyFitDesignTerm, CyPair<CyFitChipLocation, CyFitChipPort>>();
		
		// Prepare the terminal-to-port mapping according to the cell placements.
		for(Map.Entry<CyFitDesignCell, CyFitChipBlock> entry : placements.entrySet()) {
			CyFitDesignCell cell = entry.getKey();
			CyFitChipBlock block = entry.getValue();
			
			for(CyFitDesignTerm term : cell.getTerminals()) {
				CyFitChipPort port = block.getPort(term.getName());
				// A terminal whose name matches no port on its placed block is left out, and so is
				// every terminal of a cell that has no placement.
				if(port != null) {
					termPortMap.put(term, new CyPair<CyFitChipLocation, CyFitChipPort>(block.getLocation(), port));
				}
			}
		}
		
		Collection<CyFitChipNetGroup> nets = new LinkedList<CyFitChipNetGroup>();
		for(CyFitDesignSignal signal : design.getSignals()) {
			CyPair<CyFitDesignTerm, Integer> signalSource = signal.getSource();
			CyPair<CyFitChipLocation, CyFitChipPort> sourceHw = termPortMap.get(signalSource.getItem1());
			// A signal whose source terminal was left out gets no net.
			if(sourceHw == null) {
				continue;
			}
			// The bit index is taken as given. Checking it against the port width is left to the
			// caller, as the CyFitChipNet notes say.
			int sourceBit = signalSource.getItem2();
			CyFitChipPortBit source = new CyFitChipPortBit(sourceHw.getItem1(), sourceHw.getItem2(), sourceBit);
			
			Collection<CyFitChipPortBit> targets = new LinkedList<CyFitChipPortBit>();
			for(CyPair<CyFitDesignTerm, Integer> signalTarget : signal.getTargets()) {
				CyPair<CyFitChipLocation, CyFitChipPort> targetHw = termPortMap.get(signalTarget.getItem1());
				int targetBit = signalTarget.getItem2();
				// Targets that were left out are skipped; a signal with none left gets no net.
				if(targetHw != null) {
					targets.add(new CyFitChipPortBit(targetHw.getItem1(), targetHw.getItem2(), targetBit));
				}
			}
			if(targets.isEmpty()) {
				continue;
			}
			
			CyFitChipNet net = new CyFitChipNet(
					signal.getName(), source, targets, Collections.<ICyRoutingChipResource>emptyList(), 
					Collections.emptyList());
			// Constructing CyFitChipNet runs the direction and type checks for every signal.
			nets.add(new CyFitChipNetGroup(Collections.singleton(net)));
		}
		
		return new CyFitChipNetList(nets);
	}
}
