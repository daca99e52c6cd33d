/*
 * Ties one mapped source property to one mapped target property within a conversion, and either
 * copies the value at run time (doConversion) or emits equivalent source code (buildCode). The
 * constructor fills missing implementation and contained-type references on each side's details
 * from the other side, keeps the details of the side with the higher mapping priority, takes the
 * validator from the source property or else the target, and builds the cache key. A negative
 * stack reference offset makes a property refer to an ancestor conversion, so both copy paths
 * first walk up the parent chain by the more negative of the two offsets.
 */
package fi.quanevel.dtoconverter;

import fi.quanevel.dtoconverter.annotation.DtoConversionDetails;
import fi.quanevel.dtoconverter.cache.CacheKey;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildException;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder;
import fi.quanevel.dtoconverter.codebuilding.CodeBuilder.Symbol;
import fi.quanevel.dtoconverter.codebuilding.CodeBuildingNotImplemented;
import fi.quanevel.dtoconverter.codebuilding.ReadableType;
import fi.quanevel.dtoconverter.mapper.MappedProperty;
import fi.quanevel.dtoconverter.reflection.Property;
import fi.quanevel.dtoconverter.reflection.PropertyActionCallbackAdapter;
import fi.quanevel.dtoconverter.reflection.PropertyConversionContext;
import fi.quanevel.dtoconverter.reflection.ReflectionUtil;
import fi.quanevel.dtoconverter.types.ReadableTypeResolver;

import javax.validation.Validator;

/**
 * Information about on single property's conversion to and from another.
 * These details are tried to cache to gain performance in conversions.
 */
public class PropertyConversion implements PropertyConversionContext {

	private static final long serialVersionUID = 8422854706655430620L;

	private MappedProperty from;
	
	private MappedProperty to;
	
	private ReadableConversionDetails conversion;

	private PropertyActionCallbackAdapter actionCallbackAdapter;
	
	private boolean skip = false;

	private boolean valueCopied = true;

	private Validator validator;
	
	private CacheKey cacheKey;

	private DtoConversionDetails details;
	
	PropertyConversion(MappedProperty from, MappedProperty to, ReadableConversionDetails conversion, boolean valueCopied) {
		this.from = from;
		this.to = to;
		// Order matters: the target's gaps are filled from the source first, then the source's
		// gaps are filled from the target's details, which may already hold values copied in the
		// previous call.
		copyDetailReferences(this.from.getDetails(), this.to.getDetails());
		copyDetailReferences(this.to.getDetails(), this.from.getDetails());
		// The comparison is strict, so on equal priority the target side's details are used.
		if (this.from.getMappingPriority() > this.to.getMappingPriority()){
			details = this.from.getDetails();
		}else{
			details = this.to.getDetails();
		}
		assert details != null;
		this.validator = this.from.getProperty().getValidator();
		if (this.validator == null){
			this.validator = this.to.getProperty().getValidator();
		}
		this.conversion = conversion;
		this.valueCopied = valueCopied;
		this.cacheKey = new CacheKey(this.from, this.to, this.conversion);
	}

	/**
	 * Copies target references of the first details to the second details
	 * where the second details have none set.
	 * @param details1
	 * @param details2
	 */
	private void copyDetailReferences(DtoConversionDetails details1, DtoConversionDetails details2) {
		// An empty string or void.class counts as unset; only such gaps are overwritten, and
		// values already set on details2 are kept.
		if (details2.getImplementation() == null || details2.getImplementation().length()<1)
			details2.setImplementation(details1.getTargetImplementation());
		if (details2.getImplementationClass() == null || details2.getImplementationClass().equals(void.class))
			details2.setImplementationClass(details1.getTargetImplementationClass());
		if (details2.getContainedType() == null || details2.getContainedType().length() <1)
			details2.setContainedType(details1.getTargetContainedType());
		if (details2.getContainedTypeClass() == null || details2.getContainedTypeClass().equals(void.class))
			details2.setContainedTypeClass(details1.getTargetContainedTypeClass());
	}

	public void skip() {
		skip = true;
	}
	
	public MappedProperty getFrom() {
		return from;
	}

	public MappedProperty getTo() {
		return to;
	}

	public ReadableConversionDetails getConversion() {
		return conversion;
	}

	public PropertyActionCallbackAdapter getActionCallbackAdapter() {
		return actionCallbackAdapter;
	}

	void setActionCallbackAdapter(PropertyActionCallbackAdapter actionCallbackAdapter) {
		this.actionCallbackAdapter = actionCallbackAdapter;
	}

	public boolean isSkipped() {
		return skip;
	}
	public boolean isValueCopied() {
		return valueCopied;
	}
	public void setValueCopied(boolean valueCopied) {
		this.valueCopied = valueCopied;
	}

	/**
	 * Offset is zero or negative; each step follows the parent context's conversion, so -2 yields
	 * the grandparent's details and 0 yields this conversion. Returns null when the chain ends
	 * before the offset is used up.
	 */
	private ReadableConversionDetails browseParent(int offset){
		ReadableConversionDetails source = conversion;
		while (offset < 0){
			if (source.getParent() == null)
				return null;
			else
				source = source.getParent().getConversion();
			offset++;
		}
		return source;
	}

	/**
	 * Same walk as the details version but over conversion calls, so the returned call lines up
	 * with the returned details level.
	 */
	private ConversionCall browseParent(ConversionCall call, int offset){
		ConversionCall source = call;
		while (offset < 0){
			if (source.getParent() == null)
				return null;
			else
				source = source.getParent();
			offset++;
		}
		return source;
	}

	/**
	 * The value is always written into the target of originalCall, even when it is read from an
	 * ancestor call.
	 */
	void doConversion(ConversionCall originalCall){
		int offset = from.getProperty().getStackReferenceOffset();
		int toOffset = to.getProperty().getStackReferenceOffset();
		boolean parentUsed = toOffset < 0 || offset < 0;
		// The more negative offset wins, e.g. from offset 0 and to offset -1 give -1, so one
		// parent level is used for both the details and the call.
		int offsetToParent = toOffset < offset ? toOffset : offset;
		ReadableConversionDetails source = browseParent(offsetToParent);
		ConversionCall call = browseParent(originalCall, offsetToParent);
		Object sourceToUse = null;
		// If the ancestor chain is shorter than the offset, the property is left unset.
		if (source == null)
			return;
		Property from = this.from.getProperty();
		Property to = this.to.getProperty();
		// The target side reaches further up: the ancestor call's target object becomes the value,
		// and the setter is looked up by the source property's name on the ancestor's target type,
		// replacing the mapped target property.
		if (toOffset < offset){
			sourceToUse = call.getTarget();
			to = Property.mapForClass(source.getTargetType())
					.get(this.from.getProperty().getName());
		}else if (parentUsed && ReflectionUtil.isAssignableFrom(to.getType(), source.getTargetType())){
			sourceToUse = call.getTarget();
		}else{
			sourceToUse = from.get(call.getSource(), this, originalCall);
		}
		to.set(originalCall.getTarget(), sourceToUse, this.isValueCopied(), this, originalCall);
	}

	/**
	 * Emits code through the builder for the same copy as doConversion; from, to and callParamName
	 * are the symbols for the source object, target object and conversion call in the generated
	 * code. A negative offset on either side stops generation with CodeBuildingNotImplemented
	 * before anything is emitted.
	 */
	void buildCode(CodeBuilder builder, ReadableType<?> from, Symbol<?> to, ReadableType<?> callParamName, Class<?> fromClz, Class<?> toClz) throws CodeBuildException {
		int offset = this.from.getProperty().getStackReferenceOffset();
		int toOffset = this.to.getProperty().getStackReferenceOffset();
		boolean parentUsed = toOffset < 0 || offset < 0;

		if (parentUsed){//TODO: implement
			throw new CodeBuildingNotImplemented("Not yet implemented");
		}
		
		int offsetToParent = toOffset < offset ? toOffset : offset;
		ReadableConversionDetails source = browseParent(offsetToParent);
		if (source == null)
			return;
		ReadableType<?> callSourceToUse = callParamName.canNotBeNull();
		boolean fromAltered = false;
		if (offset < 0){
			fromAltered = true;
			Symbol<?> parentCallSymbol = builder.getUniqueSymbol(ConversionCall.class);
			builder.assign(parentCallSymbol, callParamName);
			Symbol<?>index = builder.getUniqueSymbol(Integer.TYPE);
			// Past one level, the emitted getParent assignment is wrapped in a loop that runs
			// -offset times; at exactly -1 a single assignment is emitted.
			if (offset < -1){
				builder.append("for( int ").append(index)
						.append(" = 0; ").append(index).append(" < ").append("" + (0 - offset))
						.append("; ++").append(index).append(" )").beginBracket();
			}
			builder.assign(parentCallSymbol, 
					parentCallSymbol.canNotBeNull()
							.call("getParent").canNotBeNull());
			if (offset < -1){
				builder.endBracket();
			}
			callSourceToUse = parentCallSymbol.canNotBeNull();
		}
		Property fromToUse = this.from.getProperty();
		ReadableType<?> fromSymbolToUse = null;
		Property toToUse = this.to.getProperty();
		// The ancestor call's target is read through the chosen call symbol and cast to toClz
		// before being passed to the setter.
		if (toOffset < offset){
			Symbol<?> targetAsTargetClzSymbol = builder.getUniqueSymbol(toClz);
			builder.assign(targetAsTargetClzSymbol, callSourceToUse.call("getTarget").cast(toClz));
			fromSymbolToUse = targetAsTargetClzSymbol;
			toToUse = Property.mapForClass(source.getTargetType())
					.get(this.from.getProperty().getName());
		}else if (parentUsed && ReflectionUtil.isAssignableFrom(toToUse.getType(), source.getTargetType())){
			Symbol<?> targetAsTargetClzSymbol = builder.getUniqueSymbol(toClz);
			builder.assign(targetAsTargetClzSymbol, callSourceToUse.call("getTarget").cast(toClz));
			fromSymbolToUse = targetAsTargetClzSymbol;
		}else{
			if (fromAltered)
				from = callSourceToUse.canNotBeNull().call("getSource").canNotBeNull().cast(from.getType());
			// The getter reads from the original source symbol, or from the ancestor call's source
			// cast to the source type when the call symbol was moved up.
			fromSymbolToUse = fromToUse.buildGetter(builder, from, this, callParamName);
		}
		// The setter is given the built getter's type so it can generate any conversion between
		// the two property types.
		toToUse.buildSetter(builder, fromSymbolToUse, fromToUse.getBuiltGetterType(), to, this, callParamName, isValueCopied());
	}

	public Validator getValidator() {
		return validator;
	}

	public DtoConversionDetails getDetails() {
		return details;
	}

	public CacheKey cacheKey() {
		return cacheKey;
	}

	/**
	 * Reaches through the conversion's configuration, so it needs a non-null conversion.
	 */
	public ReadableTypeResolver getTypeResolver() {
		return getConversion().getConfiguration().getTypeResolver();
	}

	@Override
	public String toString(){
		StringBuffer b = new StringBuffer();
	    b.append("{Property ").append(from.getShortDescription())
			.append(" -> ").append(to.getShortDescription())
			.append(" ").append(details);
	    b.append(" in conversion ").append(conversion);
	    b.append("}");
	    return b.toString();
	}

}
