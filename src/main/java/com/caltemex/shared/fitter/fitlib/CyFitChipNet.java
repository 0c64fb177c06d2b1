package com.caltemex.shared.fitter.fitlib;

import com.caltemex.shared.CyAssert;
import com.caltemex.shared.CyDirection;
import com.caltemex.shared.CyImmutable;
import com.caltemex.shared.CySharedResources;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

import javax.validation.constraints.NotNull;
import javax.validation.constraints.Size;

/**
 * Defines a connection which must exist in the design.
 * Note: The source and the target parameters require user pin ports, which require bit positions.
 * However, bit positions must be validated against the range of the port during construction.  This is not possible
 * as part of this class.  The onus is therefore on the creation logic of this class to validate the
 * bit positions at a higher level.
 * */
@CyImmutable
public class CyFitChipNet {
	
	private final String mName;
	private final CyFitChipPortBit mSource;
	private final List<Pattern> mAllowedIp;
	private final Collection<CyFitChipPortBit> mTargets;
	private final Collection<ICyRoutingChipResource> mLockedResources;
	
	/**
	 * Constructor.
	 * The ports are checked with assertions that fail if
	 * 	- source is an input,
	 * 	- the source's type is not equal to a target's type,
	 * 	- the source is an output and a target is not an input,
	 * 	- the source is not an output and a target is not a bidi.
	 * @param name Unique name for the net.
	 * @param source Driver for the net.
	 * @param targets Destinations for the net.
	 * @param locked Resources which must be mapped to locked connections on this net.
	 * @param allowedIp Specifies routing rules for external IP.
	 * */
	public CyFitChipNet(
			@NotNull @Size(min=1) String name,
			@NotNull CyFitChipPortBit source,
			@NotNull @Size(min=1) Collection<CyFitChipPortBit> targets,
			@NotNull Collection<ICyRoutingChipResource> locked,
			@NotNull List<Pattern> allowedIp) {
		mName = name;
		mSource = source;
		mAllowedIp = Collections.unmodifiableList(allowedIp);
		mTargets = Collections.unmodifiableCollection(targets);
		mLockedResources = Collections.unmodifiableCollection(locked);
		// The port rules are checked after the fields are set. With an empty target collection,
		// only the source direction is checked.
		checkPorts(name, source, targets);
	}
	
	/** @return Returns the name of this net. See name parameter in the constructor. */
	public String getName() {
		return mName;
	}
	
	/** @see com.caltemex.shared.fitter.fitlib.CyFitChipPort#getType() */
	public CyFitSignalType getType() {
		// The net takes its type from the source port. checkPorts requires every target to have
		// this same type.
		return mSource.Port.getType();
	}
	
	/** @return Returns the driver for this net. */
	public CyFitChipPortBit getSource() {
		return mSource;
	}
	
	/** @return Returns the collection of destinations for this net. */
	public Collection<CyFitChipPortBit> getTargets() {
		return mTargets;
	}
	
	/** @return Returns all resources that need to receive a locked connection assignment as part of this net. */
	public Collection<ICyRoutingChipResource> getLockedResources() {
		return mLockedResources;
	}
	
	/**
	 * @return Specifies allowed IP blocks that may exist externally to the design.
	 * */
	public Collection<Pattern> getAllowedIp() {
		return mAllowedIp;
	}
	
	/**
	 * This checks every target against the source for signal type and direction. Bit positions are
	 * not checked here.
	 */
	private static void checkPorts(
			@NotNull String name, 
			@NotNull CyFitChipPortBit source, 
			@NotNull Collection<CyFitChipPortBit> targets) {
		
		CyAssert.check(CyDirection.INPUT != source.Port.getDirection(), 
				String.format(CySharedResources.translate("Net '%1$s' has an output for its source '%2$s'"), 
						name, source.Port.getName()));
		
		for(CyFitChipPortBit target : targets) {
			CyFitChipPort targetPort = target.Port;
			
			CyAssert.check(targetPort.getType() == source.Port.getType(), 
					String.format(CySharedResources.translate("Net '%1$s' is type '%2$s', but target is '%3$s'"), 
							name, source.Port.getType().toString(), targetPort.getType().toString()));
			
			// A source that is an output may drive only input targets. Any other allowed source,
			// such as IN_OUT, may drive only IN_OUT targets.
			if(CyDirection.OUTPUT == source.Port.getDirection()) {
				CyAssert.check(CyDirection.INPUT == targetPort.getDirection(), 
						String.format(CySharedResources.translate("Net '%1$s' has an input for its target '%2$s'"), 
								name, targetPort.getName()));
			}
			else {
				CyAssert.check(CyDirection.IN_OUT == targetPort.getDirection(), 
						String.format(CySharedResources.translate("Net '%1$s' has incompatible target '%2$s'"), 
								name, targetPort.getName()));
			}
		}
	}
}
