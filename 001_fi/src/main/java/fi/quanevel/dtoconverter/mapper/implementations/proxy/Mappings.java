/*
 * Fluent contract for declaring how properties of A correspond to properties of B. Option methods
 * return a Mappings so calls can be chained, while pair() returns a B-typed proxy whose setter
 * call completes a mapping.
 */
package fi.quanevel.dtoconverter.mapper.implementations.proxy;

import fi.quanevel.dtoconverter.typeconverter.TypeConverter;

import java.util.Comparator;

public interface Mappings<A, B> {
    
    /**
     * In DefaultProxyMapping, a setter called on the returned proxy adds the mapping, and a
     * two-argument setter keeps its first argument as a parameter.
     */
    public B pair();
    
    public B pair(Object getter);
    
    /**
     * Maps the property at path a on A to path b on B; the single-argument form uses one path on
     * both sides.
     */
    public Mappings<A, B> fields(String a, String b);
    
    public Mappings<A, B> fields(String common);
    
    /**
     * In DefaultProxyMapping these three flags apply only to the next pair() or fields() call.
     */
    public Mappings<A, B> skip();
    
    public Mappings<A, B> noImport();
    
    public Mappings<A, B> noExport();
    
    /**
     * Flag that this mapping must occur in specified order on both sides.
     * If false, use any available order.
     */
    public Mappings<A, B> inOrder(boolean specifiedInOrder);
    
    /**
     * Specify that the order from objects is trusted, and transform occurs
     * using that order.
     */
    public Mappings<A, B> ordered(boolean ordered);
    
    /**
     * A comparator can be named by string, by class or by instance; DefaultProxyMapping applies it
     * to both sides of the next mapping.
     */
    public Mappings<A, B> comprator(String comparator);
    
    public <T> Mappings<A, B> comprator(
            Class<? extends Comparator<T>> comparator);
    
    public <T, C extends Comparator<T>> Mappings<A, B> comprator(C comparator);
        
    /**
     * Import converters are typed from A to B and export converters from B to A, matching the
     * paired converter overloads below.
     */
    public Mappings<A, B> importConverter(String importConverter);
    
    public <AType, BType> Mappings<A, B> importConverter(
            Class<? extends TypeConverter<AType, BType>> importConverter);
    
    public <AType, BType, TC extends TypeConverter<AType, BType>> Mappings<A, B> importConverter(
            TC importConverter);
    
    public Mappings<A, B> exportConverter(String exportConverter);
    
    public <AType, BType> Mappings<A, B> exportConverter(
            Class<? extends TypeConverter<BType, AType>> exportConverter);
    
    public <AType, BType, TC extends TypeConverter<BType, AType>> Mappings<A, B> exportConverter(
            TC exportConverter);
    
    public Mappings<A, B> converter(String importConverter, String exportConverter);
    
    public <AType, BType> Mappings<A, B> converter(
            Class<? extends TypeConverter<AType, BType>> importConverter,
            Class<? extends TypeConverter<BType, AType>> exportConverter);
    
    public <AType, BType, TCImport extends TypeConverter<AType, BType>,
        TCExport extends TypeConverter<BType, AType>> Mappings<A, B> converter(
            TCImport importConverter, TCExport exportConverter);
}
