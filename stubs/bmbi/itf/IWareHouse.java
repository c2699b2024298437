package bmbi.itf;

import bmbi.metadata.utils.MetadataProcessor;

/* Stand-in for the maker's bmbi.itf.IWareHouse (outside BI library, not rebuilt here): an organisation's warehouse, as far as its metadata. */
public interface IWareHouse {

	MetadataProcessor getMetadataProcessor();
}
