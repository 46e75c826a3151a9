<#-- Hibernate mapping (map entity) of a schema: doc is the schema XML, catalog the database catalog (may be empty) -->
<#assign entry = doc.entry>
<#assign htypes = {"bigDecimal": "big_decimal", "int": "integer", "datetime": "timestamp"}>
<#function attr node name def><#return (node["@" + name][0])!def></#function>
<#function htype it><#local t = attr(it, "type", "string")><#return htypes[t]!t></#function>
<?xml version="1.0" encoding="UTF-8"?>
<!DOCTYPE hibernate-mapping PUBLIC "-//Hibernate/Hibernate Mapping DTD 3.0//EN" "http://www.hibernate.org/dtd/hibernate-mapping-3.0.dtd">
<hibernate-mapping>
	<class entity-name="${entry.@id}" table="${attr(entry, "tableName", entry.@id)}"<#if catalog?has_content> catalog="${catalog}"</#if>>
<#list entry.item as it>
<#if attr(it, "pkey", "") == "true">
		<id name="${it.@id}" type="${htype(it)}" column="${it.@id}">
			<generator class="<#if it.key[0]?? || attr(it, "generator", "auto") == "assigned">assigned<#else>native</#if>"/>
		</id>
</#if>
</#list>
<#list entry.item as it>
<#if attr(it, "pkey", "") != "true" && attr(it, "virtual", "") != "true" && attr(it, "ref", "") == "">
		<property name="${it.@id}" type="${htype(it)}" column="${it.@id}"<#if attr(it, "length", "") != ""> length="${it.@length}"</#if><#if attr(it, "not-null", "") == "true"> not-null="true"</#if>/>
</#if>
</#list>
	</class>
</hibernate-mapping>
