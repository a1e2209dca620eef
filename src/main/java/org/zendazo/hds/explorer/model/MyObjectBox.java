/*
 * Defines the ObjectBox schema for 43 entity types and returns a store builder that holds both
 * that schema and each entity's runtime descriptor. builder() first calls getModel(), which runs
 * one buildEntity method per entity against a single shared ModelBuilder and turns the result into
 * a byte array. builder() then registers each entity's X_.__INSTANCE descriptor on the
 * BoxStoreBuilder. Each buildEntity method names the entity, fixes its numeric id and uid,
 * declares every property with a type code, id, uid, optional flags and optional index, and closes
 * with entityDone(). ObjectBox matches this schema to data already on disk by those ids and uids,
 * so they must stay stable.
 */
package org.zendazo.hds.explorer.model;

import io.objectbox.BoxStoreBuilder;
import io.objectbox.ModelBuilder;

import org.zendazo.hds.explorer.model.followup.TrackingList_;
import org.zendazo.hds.explorer.model.followup.TrackingSubjectList_;
import org.zendazo.hds.explorer.model.oldstate.SavedEntityState_;

/**
 * Holds no state: both public entry points are static, and each call to builder() assembles the
 * whole model again from the constants below, so two calls give two independent builders.
 */
public class MyObjectBox {

    /**
     * Returns a builder that carries the schema but has opened nothing yet; the caller still
     * configures it and calls build() to obtain a BoxStore.
     */
    public static BoxStoreBuilder builder() {
        // getModel() must run first because the BoxStoreBuilder constructor takes the finished
        // model bytes; the entity() calls that follow only attach descriptors to a builder that
        // already has its schema.
        BoxStoreBuilder builder = new BoxStoreBuilder(getModel());
        // Registration order matches the buildEntity calls in getModel(), alphabetical by entity
        // name, and both lists name the same 43 entities. An entity added to getModel() also needs
        // a line here, or ObjectBox has no descriptor from which to create its box.
        builder.entity(AddOnCollectedData_.__INSTANCE);
        builder.entity(AddOnFormDefinition_.__INSTANCE);
        builder.entity(ApplicationParam_.__INSTANCE);
        builder.entity(CoreCollectedData_.__INSTANCE);
        builder.entity(CoreFormColumnOptions_.__INSTANCE);
        builder.entity(CoreFormDraft_.__INSTANCE);
        builder.entity(CoreFormExtension_.__INSTANCE);
        builder.entity(Dataset_.__INSTANCE);
        builder.entity(Death_.__INSTANCE);
        builder.entity(Form_.__INSTANCE);
        builder.entity(HeadRelationship_.__INSTANCE);
        builder.entity(Household_.__INSTANCE);
        builder.entity(HouseholdCorrection_.__INSTANCE);
        builder.entity(HouseholdProxyHead_.__INSTANCE);
        builder.entity(HouseholdRelocation_.__INSTANCE);
        builder.entity(IncompleteVisit_.__INSTANCE);
        builder.entity(Inmigration_.__INSTANCE);
        builder.entity(Location_.__INSTANCE);
        builder.entity(MaritalRelationship_.__INSTANCE);
        builder.entity(Member_.__INSTANCE);
        builder.entity(MemberCorrection_.__INSTANCE);
        builder.entity(MemberEnumerationDraft_.__INSTANCE);
        builder.entity(MemberIdChange_.__INSTANCE);
        builder.entity(MemberUpdate_.__INSTANCE);
        builder.entity(Module_.__INSTANCE);
        builder.entity(Outmigration_.__INSTANCE);
        builder.entity(PregnancyChild_.__INSTANCE);
        builder.entity(PregnancyOutcome_.__INSTANCE);
        builder.entity(PregnancyRegistration_.__INSTANCE);
        builder.entity(PregnancyVisit_.__INSTANCE);
        builder.entity(PregnancyVisitChild_.__INSTANCE);
        builder.entity(Region_.__INSTANCE);
        builder.entity(RegionHeadRelationship_.__INSTANCE);
        builder.entity(Residency_.__INSTANCE);
        builder.entity(Round_.__INSTANCE);
        // SavedEntityState_, TrackingList_ and TrackingSubjectList_ resolve through the oldstate
        // and followup imports above; every other descriptor resolves from this package.
        builder.entity(SavedEntityState_.__INSTANCE);
        builder.entity(SyncReport_.__INSTANCE);
        builder.entity(TestCollectedData_.__INSTANCE);
        builder.entity(TestFormDefinition_.__INSTANCE);
        builder.entity(TrackingList_.__INSTANCE);
        builder.entity(TrackingSubjectList_.__INSTANCE);
        builder.entity(User_.__INSTANCE);
        builder.entity(Visit_.__INSTANCE);
        return builder;
    }

    /**
     * Builds the ObjectBox model: entity, property and index ids with their uids;
     * property types and flags are ObjectBox's numeric codes.
     */
    private static byte[] getModel() {
        // One ModelBuilder is shared by all 43 buildEntity calls. Each call opens exactly one
        // entity with entity() and closes it with entityDone() before returning, so the next call
        // always starts with no entity open.
        ModelBuilder modelBuilder = new ModelBuilder();
        // Records the highest entity id in use together with its uid. Id 47 with this uid is
        // exactly TestFormDefinition's pair below. The entity ids declared run from 1 to 47, and
        // 4, 28, 29 and 30 are unused, which leaves 43 entities. A new entity would take id 48,
        // and this pair would move to it.
        modelBuilder.lastEntityId(47, 167032926107482423L);
        // Index ids are numbered across the whole schema, not per entity. The value 192 with this
        // uid matches the username index of TestFormDefinition, the largest index id declared. For
        // example, ApplicationParam's name index is 1. AddOnCollectedData takes 161 to 165 plus
        // 167 and 168, while 166 belongs to MemberEnumerationDraft.
        modelBuilder.lastIndexId(192, 7627575004346711884L);
        // Relation id 0 means no standalone relation is declared. The four links in this schema,
        // CoreCollectedData.extension, PregnancyChild.outcome,
        // PregnancyChild.childHeadRelationship and PregnancyVisitChild.visit, are to-one links.
        // Each is stored as a relation-typed property inside its own entity and needs no relation
        // id.
        modelBuilder.lastRelationId(0, 0L);
        // The entity ids need not rise in call order. The first call adds entity 38, the third
        // adds entity 1, and the model is still built the same way.
        buildEntityAddOnCollectedData(modelBuilder);
        buildEntityAddOnFormDefinition(modelBuilder);
        buildEntityApplicationParam(modelBuilder);
        buildEntityCoreCollectedData(modelBuilder);
        buildEntityCoreFormColumnOptions(modelBuilder);
        buildEntityCoreFormDraft(modelBuilder);
        buildEntityCoreFormExtension(modelBuilder);
        buildEntityDataset(modelBuilder);
        buildEntityDeath(modelBuilder);
        buildEntityForm(modelBuilder);
        buildEntityHeadRelationship(modelBuilder);
        buildEntityHousehold(modelBuilder);
        buildEntityHouseholdCorrection(modelBuilder);
        buildEntityHouseholdProxyHead(modelBuilder);
        buildEntityHouseholdRelocation(modelBuilder);
        buildEntityIncompleteVisit(modelBuilder);
        buildEntityInmigration(modelBuilder);
        buildEntityLocation(modelBuilder);
        buildEntityMaritalRelationship(modelBuilder);
        buildEntityMember(modelBuilder);
        buildEntityMemberCorrection(modelBuilder);
        buildEntityMemberEnumerationDraft(modelBuilder);
        buildEntityMemberIdChange(modelBuilder);
        buildEntityMemberUpdate(modelBuilder);
        buildEntityModule(modelBuilder);
        buildEntityOutmigration(modelBuilder);
        buildEntityPregnancyChild(modelBuilder);
        buildEntityPregnancyOutcome(modelBuilder);
        buildEntityPregnancyRegistration(modelBuilder);
        buildEntityPregnancyVisit(modelBuilder);
        buildEntityPregnancyVisitChild(modelBuilder);
        buildEntityRegion(modelBuilder);
        buildEntityRegionHeadRelationship(modelBuilder);
        buildEntityResidency(modelBuilder);
        buildEntityRound(modelBuilder);
        buildEntitySavedEntityState(modelBuilder);
        buildEntitySyncReport(modelBuilder);
        buildEntityTestCollectedData(modelBuilder);
        buildEntityTestFormDefinition(modelBuilder);
        buildEntityTrackingList(modelBuilder);
        buildEntityTrackingSubjectList(modelBuilder);
        buildEntityUser(modelBuilder);
        buildEntityVisit(modelBuilder);
        // Turns everything appended so far into the byte array that BoxStoreBuilder's constructor
        // takes. An entity appended after this point would not be part of the returned model.
        return modelBuilder.build();
    }

    /**
     * Declares AddOnCollectedData, entity id 38, with 29 properties whose ids run 1 to 29 without
     * a gap. The entity is looked up by uuid (unique), by formId, parentUuid, visitCode,
     * memberCode, followUpEntry and syncStatus (hashed, shared values allowed). Its other
     * properties, including householdCode and status, have no index, so queries on them read every
     * row.
     */
    private static void buildEntityAddOnCollectedData(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AddOnCollectedData");
        // lastPropertyId repeats the id and uid of returnedNotHere, property 29. Declaration order
        // does not follow id order (parentUuid is 21 but is declared fourth), so the highest id
        // must be found by value, not by position.
        entityBuilder.id(38, 5333422888504097933L).lastPropertyId(29, 2347640609432582666L);
        // Entity flag 1 is ObjectBox's USE_NO_ARG_CONSTRUCTOR: objects are created with the
        // no-argument constructor and then have their fields set. Every entity in this class sets
        // it.
        entityBuilder.flags(1);
        // Type 6 is ObjectBox Long and flag 1 marks the object id. Every entity here declares "id"
        // as property 1 with these same codes. ObjectBox treats id 0 as a new object and assigns
        // the next id on put.
        entityBuilder.property("id", 6).id(1, 7266859154149135111L).flags(1);
        // Type 9 is String. Flags 2080 = 2048 + 32, ObjectBox's INDEX_HASH plus UNIQUE: the value
        // sits in a hash index, which serves equality lookups, and putting a second object with an
        // equal uuid fails with a unique violation. The index carries its own schema-wide id, 161.
        entityBuilder.property("uuid", 9).id(2, 744079531008631197L).flags(2080).indexId(161, 6177949163812852335L);
        // Flag 2048 alone adds a hash index without uniqueness. Many rows can share one formId,
        // and equality queries on it still use the index.
        entityBuilder.property("formId", 9).id(3, 2399574967626194194L).flags(2048).indexId(162, 7813533515403107968L);
        entityBuilder.property("parentUuid", 9).id(21, 1693455684168111633L).flags(2048).indexId(167, 6409915473112644381L);
        // With no flags() call, a property gets no index and no extra bits, so a query filtering
        // on followOnsDue reads every AddOnCollectedData row.
        entityBuilder.property("followOnsDue", 9).id(22, 2990303966977632764L);
        entityBuilder.property("formVersion", 9).id(4, 8570034032531646195L);
        entityBuilder.property("visitCode", 9).id(5, 8707133865997582291L).flags(2048).indexId(163, 2645451644616532337L);
        entityBuilder.property("householdCode", 9).id(6, 8062794592442339379L);
        entityBuilder.property("memberCode", 9).id(7, 6451757841894485908L).flags(2048).indexId(164, 7768053923981728913L);
        entityBuilder.property("followUpEntry", 9).id(23, 4854403693318436377L).flags(2048).indexId(168, 6924764397333367787L);
        entityBuilder.property("status", 9).id(8, 887254220233244153L);
        entityBuilder.property("syncStatus", 9).id(9, 7668479719344453455L).flags(2048).indexId(165, 5461599252281662389L);
        entityBuilder.property("syncError", 9).id(10, 6450920065015308856L);
        entityBuilder.property("syncErrorClass", 9).id(20, 1956894235387058084L);
        entityBuilder.property("returnNote", 9).id(27, 5430961205089412930L);
        entityBuilder.property("returnedAt", 9).id(28, 4491651908589419489L);
        // Type 1 is ObjectBox Bool. returnedNotHere is property 29, the highest id, even though it
        // is declared in the middle of the list.
        entityBuilder.property("returnedNotHere", 1).id(29, 2347640609432582666L);
        entityBuilder.property("formFilename", 9).id(11, 4746019035222179156L);
        // Type 10 is ObjectBox Date, stored as a long count of milliseconds.
        entityBuilder.property("createdDate", 10).id(12, 3836075375456687469L);
        entityBuilder.property("updatedDate", 10).id(13, 5063254102495624943L);
        entityBuilder.property("completedDate", 10).id(14, 813469476304418004L);
        entityBuilder.property("uploadedDate", 10).id(15, 5806615901709037661L);
        entityBuilder.property("collectedBy", 9).id(16, 7857664414886407706L);
        entityBuilder.property("startedBy", 9).id(24, 6043109933976864816L);
        entityBuilder.property("deviceId", 9).id(17, 4139065727213033642L);
        entityBuilder.property("supervised", 1).id(18, 2157485835581101486L);
        entityBuilder.property("supervisedBy", 9).id(19, 8476034644486439027L);
        // Flag 2 is ObjectBox's NON_PRIMITIVE_TYPE bit, the mark that the Java field is not of a
        // primitive type. mediaFiles carries it but no index.
        entityBuilder.property("mediaFiles", 9).id(25, 5057000731156089944L).flags(2);
        entityBuilder.property("mediaNotSent", 9).id(26, 1441382763078851150L);
        entityBuilder.entityDone();
    }

    /**
     * Declares AddOnFormDefinition, entity id 37, with properties 1 to 15. Only formId is indexed,
     * and only by a non-unique hash, so several rows may share one formId; formVersion,
     * effectiveFrom and effectiveTo are plain columns a query must scan.
     */
    private static void buildEntityAddOnFormDefinition(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("AddOnFormDefinition");
        entityBuilder.id(37, 3966476408872626692L).lastPropertyId(15, 2870610028965871489L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2200639710861203624L).flags(1);
        entityBuilder.property("formId", 9).id(2, 7404553678538277734L).flags(2048).indexId(160, 2864901754251345207L);
        entityBuilder.property("formVersion", 9).id(3, 5687304183985153819L);
        entityBuilder.property("checksum", 9).id(4, 6267256198321232416L);
        entityBuilder.property("status", 9).id(5, 6587063836319622630L);
        entityBuilder.property("definitionFormat", 9).id(6, 3887156107071313493L);
        entityBuilder.property("effectiveFrom", 10).id(7, 4632154826134820252L);
        entityBuilder.property("effectiveTo", 10).id(8, 6781851096667777184L);
        // active (Bool), publishOrder (Long) and minTabletBuild (type 5, ObjectBox Int) carry flag
        // 2, marking wrapper fields. Wrapper fields can hold null as a value separate from false
        // or 0.
        entityBuilder.property("active", 1).id(11, 7705024729415150713L).flags(2);
        entityBuilder.property("publishOrder", 6).id(12, 536854973197341008L).flags(2);
        // minTabletBuild is property 15, the id repeated by lastPropertyId above, though it is
        // declared before filePath (9) and downloadedDate (10).
        entityBuilder.property("minTabletBuild", 5).id(15, 2870610028965871489L).flags(2);
        entityBuilder.property("filePath", 9).id(9, 5178590517613516781L);
        entityBuilder.property("downloadedDate", 10).id(10, 5143842341204340495L);
        entityBuilder.property("fileChecksum", 9).id(14, 4812266216406966058L);
        entityBuilder.property("formMap", 9).id(13, 5847329434931574377L);
        entityBuilder.entityDone();
    }

    /**
     * Declares ApplicationParam, entity id 1, with four properties. name holds index id 1 and is
     * unique. Putting a fresh object (id 0) whose name already exists fails, so changing a stored
     * parameter means loading the existing row and putting it back with its id.
     */
    private static void buildEntityApplicationParam(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("ApplicationParam");
        entityBuilder.id(1, 6052704149158547663L).lastPropertyId(4, 1278097143663923525L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5690242593324770351L).flags(1);
        entityBuilder.property("name", 9).id(2, 6369986494542364462L).flags(2080).indexId(1, 5979535736535103363L);
        entityBuilder.property("type", 9).id(3, 3923538905003647235L);
        entityBuilder.property("value", 9).id(4, 1278097143663923525L);
        entityBuilder.entityDone();
    }

    /**
     * Declares CoreCollectedData, entity id 23, whose declared property ids span 1 to 39 with 2,
     * 3, 4 and 5 unused. formUuid is unique. collectedId is hashed but not unique, so several rows
     * can carry the same collectedId. visitId and formEntityId are Longs with no index.
     */
    private static void buildEntityCoreCollectedData(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CoreCollectedData");
        entityBuilder.id(23, 4611124115189785343L).lastPropertyId(39, 599421662002599000L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8449591161039331241L).flags(1);
        // formEntity and recordType are Strings carrying flag 2 but no index, so filtering by them
        // reads every row.
        entityBuilder.property("formEntity", 9).id(14, 1686942037338588072L).flags(2);
        entityBuilder.property("recordType", 9).id(24, 9049047085137235743L).flags(2);
        entityBuilder.property("visitId", 6).id(18, 6272219543731895396L);
        entityBuilder.property("formEntityId", 6).id(15, 185972732132634450L);
        entityBuilder.property("formEntityCode", 9).id(16, 6749297829121025782L);
        entityBuilder.property("formEntityCodes", 9).id(19, 4580108379258691211L);
        entityBuilder.property("formEntityName", 9).id(17, 7786303754416715605L);
        // The unique hash on formUuid means each stored form file's uuid maps to at most one
        // CoreCollectedData row; a second put with the same uuid fails.
        entityBuilder.property("formUuid", 9).id(6, 4852419270177100516L).flags(2080).indexId(69, 1956688916823236180L);
        entityBuilder.property("formFilename", 9).id(7, 950719524887001483L);
        entityBuilder.property("pendingFormFile", 9).id(32, 5558316397944902204L);
        entityBuilder.property("formVersion", 9).id(29, 8329715032084270500L);
        entityBuilder.property("createdDate", 10).id(8, 1895189739581617728L);
        entityBuilder.property("updatedDate", 10).id(9, 126830596346355360L);
        entityBuilder.property("uploaded", 1).id(10, 3182340309030228461L);
        entityBuilder.property("uploadedDate", 10).id(11, 6482492710486516629L);
        entityBuilder.property("uploadedWithError", 1).id(12, 3430987008502887646L);
        entityBuilder.property("uploadedError", 9).id(13, 5414901014302980454L);
        entityBuilder.property("uploadedErrorClass", 9).id(30, 3074513923076988911L);
        entityBuilder.property("uploadedErrorMessages", 9).id(31, 5433939367356290679L);
        entityBuilder.property("uploadFinal", 1).id(35, 759351157663632265L);
        entityBuilder.property("uploadExcluded", 1).id(36, 5839351371624475690L);
        entityBuilder.property("uploadReturned", 1).id(37, 9037359233141198787L);
        entityBuilder.property("uploadReturnNote", 9).id(38, 4568852397200373307L);
        // uploadReturnedAt, property 39, is the id lastPropertyId repeats. It is typed String (9),
        // not Date like uploadedDate, so ordering on it compares text.
        entityBuilder.property("uploadReturnedAt", 9).id(39, 599421662002599000L);
        entityBuilder.property("collectedId", 9).id(23, 8795576327303333700L).flags(2048).indexId(97, 5729219827015890841L);
        entityBuilder.property("collectedBy", 9).id(33, 1170122792025043023L);
        entityBuilder.property("startedBy", 9).id(34, 5972478585256103270L);
        entityBuilder.property("coreMediaFiles", 9).id(26, 5873316468584396994L).flags(2);
        entityBuilder.property("extensionMediaFiles", 9).id(27, 2189946543872861290L).flags(2);
        entityBuilder.property("extensionCollected", 1).id(20, 9109577195733155369L);
        entityBuilder.property("extensionCollectedUri", 9).id(21, 2999816385167271722L);
        entityBuilder.property("extensionCollectedDate", 10).id(28, 4807963625635324824L);
        entityBuilder.property("extensionCollectedFilepath", 9).id(25, 6523095298570501568L);
        // Type 11 is Relation. This property holds the target id of the to-one link named
        // "extension" pointing at CoreFormExtension. Flags 1544 = 1024 + 512 + 8: VIRTUAL (no
        // dedicated Java field; the to-one supplies the id), INDEX_PARTIAL_SKIP_ZERO (rows with
        // target id 0, meaning no extension, stay out of the index) and INDEXED (so rows pointing
        // to one extension can be found).
        entityBuilder.property("extensionId", "CoreFormExtension", "extension", 11).id(22, 3641773736184406289L).flags(1544).indexId(95, 1700250319007294824L);
        entityBuilder.entityDone();
    }

    /**
     * Declares CoreFormColumnOptions, entity id 31, with seven String-valued columns besides the
     * id. None of them is indexed, so any lookup by formName, columnCode or columnName reads the
     * whole table. columnCode is property 7, the highest id, although it is declared third.
     */
    private static void buildEntityCoreFormColumnOptions(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CoreFormColumnOptions");
        entityBuilder.id(31, 8066769467112968593L).lastPropertyId(7, 7938750564041081004L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 9116225534681746213L).flags(1);
        entityBuilder.property("formName", 9).id(2, 3328035240972851471L);
        entityBuilder.property("columnCode", 9).id(7, 7938750564041081004L);
        entityBuilder.property("columnName", 9).id(3, 7406510797295545970L);
        entityBuilder.property("optionValue", 9).id(4, 187507946130009207L);
        entityBuilder.property("optionLabel", 9).id(5, 2559536422477563254L);
        entityBuilder.property("optionLabelCode", 9).id(6, 5977451817658166873L);
        entityBuilder.entityDone();
    }

    /**
     * Declares CoreFormDraft, entity id 40, properties 1 to 14. Only visitId is indexed. page is
     * type 5 without flag 2, while the Integer-like properties elsewhere carry that bit, so it is
     * treated as a primitive int. startedBy, property 14, is the id lastPropertyId repeats.
     */
    private static void buildEntityCoreFormDraft(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CoreFormDraft");
        entityBuilder.id(40, 5606876094864842198L).lastPropertyId(14, 8509215618375121121L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1617255985741760043L).flags(1);
        // Flag 8 alone is ObjectBox INDEXED: a value index on this Long. Unlike the hash indexes
        // on Strings, a value index also serves range conditions such as greater-than.
        entityBuilder.property("visitId", 6).id(2, 1453002546242214756L).flags(8).indexId(172, 2316876976488144540L);
        entityBuilder.property("visitCode", 9).id(3, 6570775998015298337L);
        entityBuilder.property("householdCode", 9).id(4, 933462139294182678L);
        entityBuilder.property("formId", 9).id(5, 3818419877634062326L);
        entityBuilder.property("subjectCode", 9).id(6, 8750969332482004083L);
        entityBuilder.property("subjectName", 9).id(7, 3308241687064040082L);
        entityBuilder.property("formFilename", 9).id(8, 1490152743659890781L);
        entityBuilder.property("formVersion", 9).id(9, 306961285057006051L);
        entityBuilder.property("state", 9).id(10, 3285778405106830675L);
        entityBuilder.property("page", 5).id(11, 5169963432666049189L);
        entityBuilder.property("startedBy", 9).id(14, 8509215618375121121L);
        entityBuilder.property("createdDate", 10).id(12, 222518413698044845L);
        entityBuilder.property("updatedDate", 10).id(13, 3068635614586748547L);
        entityBuilder.entityDone();
    }

    /**
     * Declares CoreFormExtension, entity id 26, properties 1 to 9. formId is unique, so there is
     * at most one extension row per core formId. This entity is the target of CoreCollectedData's
     * "extension" link, which stores this entity's id. extFormFilePath is property 9, the highest,
     * though it is declared sixth.
     */
    private static void buildEntityCoreFormExtension(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("CoreFormExtension");
        entityBuilder.id(26, 1585784821968195154L).lastPropertyId(9, 8368011749838234364L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5761922587177812630L).flags(1);
        entityBuilder.property("formName", 9).id(2, 4675874272452814806L);
        entityBuilder.property("formId", 9).id(3, 3360134318928911548L).flags(2080).indexId(83, 7035111108028706844L);
        entityBuilder.property("formEntity", 9).id(4, 4943785339066047440L).flags(2);
        entityBuilder.property("extFormId", 9).id(5, 4580811626827485294L);
        entityBuilder.property("extFormFilePath", 9).id(9, 8368011749838234364L);
        entityBuilder.property("required", 1).id(6, 5865772543583939173L);
        entityBuilder.property("enabled", 1).id(7, 894698070037883376L);
        entityBuilder.property("columnsMapping", 9).id(8, 1239228672954888224L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares Dataset, entity id 8, whose property ids span 1 to 16 with 5 and 12 unused. Only
     * modules is indexed. creationDate and updatedDate are Strings, not Dates, so comparing them
     * is a text comparison.
     */
    private static void buildEntityDataset(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Dataset");
        entityBuilder.id(8, 2441806447861950296L).lastPropertyId(16, 5169563576620458613L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3743711866957997056L).flags(1);
        entityBuilder.property("datasetId", 9).id(2, 8722328056347700356L);
        entityBuilder.property("name", 9).id(3, 3907455637425155587L);
        entityBuilder.property("label", 9).id(13, 2724068129941676141L);
        entityBuilder.property("keyColumn", 9).id(4, 2608214525095467223L);
        entityBuilder.property("tableName", 9).id(14, 2078210437641424694L);
        entityBuilder.property("tableColumn", 9).id(6, 6905250347200645802L);
        entityBuilder.property("tableColumnLabels", 9).id(15, 4516497407397661356L);
        entityBuilder.property("filename", 9).id(7, 3033997608668623539L);
        entityBuilder.property("createdBy", 9).id(8, 5218806864372552876L);
        entityBuilder.property("creationDate", 9).id(9, 1828143901574231845L);
        entityBuilder.property("updatedBy", 9).id(10, 2760456195264151802L);
        entityBuilder.property("updatedDate", 9).id(11, 1431356732403971999L);
        // Flags 2050 = 2048 + 2: a non-unique hash index on a field marked non-primitive. The same
        // pattern appears on every "modules" property in this schema.
        entityBuilder.property("modules", 9).id(16, 5169563576620458613L).flags(2050).indexId(76, 8089296882428524782L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Death, entity id 18, properties 1 to 16. memberCode is unique, so a member code can
     * appear in at most one Death row. A second Death put for the same member fails rather than
     * adding a row. collectedId is unique as well, and visitCode is hashed without uniqueness.
     */
    private static void buildEntityDeath(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Death");
        entityBuilder.id(18, 2971387062509066349L).lastPropertyId(16, 9108743824356193105L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1892822284052629621L).flags(1);
        entityBuilder.property("memberCode", 9).id(2, 102042759407064172L).flags(2080).indexId(46, 4536791631770828L);
        entityBuilder.property("deathDate", 10).id(3, 5145161318485180009L);
        // ageAtDeath and ageDaysAtDeath are Ints with flag 2, so either can be left null instead
        // of 0.
        entityBuilder.property("ageAtDeath", 5).id(4, 2498262576828802448L).flags(2);
        entityBuilder.property("ageDaysAtDeath", 5).id(11, 3237345522561507578L).flags(2);
        entityBuilder.property("deathCause", 9).id(5, 9003873518481791823L);
        entityBuilder.property("deathCauseOther", 9).id(13, 4411583767200912649L);
        entityBuilder.property("deathPlace", 9).id(6, 1313939018277740412L);
        entityBuilder.property("deathPlaceOther", 9).id(14, 3723381302957658512L);
        entityBuilder.property("isPregOutcomeDeath", 1).id(12, 2927365608476593336L).flags(2);
        entityBuilder.property("vaInterviewed", 1).id(15, 8337529740142224595L);
        entityBuilder.property("vaNoInformant", 1).id(16, 9108743824356193105L);
        entityBuilder.property("visitCode", 9).id(7, 2080912583819852456L).flags(2048).indexId(47, 8773230033257953127L);
        entityBuilder.property("collectedId", 9).id(10, 213863371374091871L).flags(2080).indexId(84, 3419790292412797217L);
        entityBuilder.property("recentlyCreated", 1).id(8, 184762347696774538L);
        entityBuilder.property("recentlyCreatedUri", 9).id(9, 3398324374613470959L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Form, entity id 5, with 29 properties whose ids span 1 to 36. Ids 5, 15, 18, 19,
     * 21, 23 and 26 are unused (36 − 7 = 29). formId is unique. modules is hashed. Every other
     * column, including the is*Form booleans, has no index, so filtering on them reads every form.
     */
    private static void buildEntityForm(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Form");
        entityBuilder.id(5, 8229384567030576964L).lastPropertyId(36, 2465864183184969274L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7474944553563157368L).flags(1);
        entityBuilder.property("formId", 9).id(2, 9004944822252545146L).flags(2080).indexId(5, 5919177914844591287L);
        entityBuilder.property("formName", 9).id(3, 7899708850795290924L);
        entityBuilder.property("formDescription", 9).id(4, 5390840643955702713L);
        entityBuilder.property("formSubjectType", 9).id(22, 7165199798089548090L).flags(2);
        entityBuilder.property("regionLevel", 9).id(6, 4699214889022618761L);
        entityBuilder.property("gender", 9).id(7, 757784948397888930L);
        // minAge and maxAge are type 5 without flag 2, whereas minAgeDays and maxAgeDays carry it,
        // so only the day-based bounds can hold null distinct from 0.
        entityBuilder.property("minAge", 5).id(8, 6629339201875079740L);
        entityBuilder.property("maxAge", 5).id(9, 6027502942909983393L);
        entityBuilder.property("minAgeDays", 5).id(24, 8014629187264390874L).flags(2);
        entityBuilder.property("maxAgeDays", 5).id(25, 2326166632900422242L).flags(2);
        // eligibilityRules is property 36, the id lastPropertyId repeats, though it is declared
        // twelfth.
        entityBuilder.property("eligibilityRules", 9).id(36, 2465864183184969274L);
        entityBuilder.property("requiredPerVisit", 1).id(27, 4534187086158793488L);
        entityBuilder.property("formerMembers", 1).id(34, 6966565900434711382L);
        entityBuilder.property("notUsedAtBaseline", 1).id(35, 4124466191794377042L);
        entityBuilder.property("formOwner", 9).id(28, 6667501514489005748L);
        entityBuilder.property("formScope", 9).id(29, 5800519618871663208L);
        entityBuilder.property("writeHandler", 9).id(30, 5279198254118941741L);
        entityBuilder.property("formCategory", 9).id(31, 9192726903465729194L);
        entityBuilder.property("followOnOnly", 1).id(32, 6117637779007024052L);
        entityBuilder.property("followOns", 9).id(33, 2404781671441032046L).flags(2);
        entityBuilder.property("modules", 9).id(10, 8598081639733697612L).flags(2050).indexId(77, 2551703769935287979L);
        entityBuilder.property("isRegionForm", 1).id(11, 7638559578440504117L);
        entityBuilder.property("isHouseholdForm", 1).id(12, 5717018509669231888L);
        entityBuilder.property("isHouseholdHeadForm", 1).id(13, 3367695941686189144L);
        entityBuilder.property("isMemberForm", 1).id(14, 4503672896553030112L);
        entityBuilder.property("isFollowUpForm", 1).id(20, 7111462965614881981L);
        entityBuilder.property("multiCollPerSession", 1).id(16, 8099185753883136310L);
        entityBuilder.property("formMap", 9).id(17, 3316269938882047692L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares HeadRelationship, entity id 20, whose property ids span 1 to 14 with 10 and 11
     * unused. Household, member and head codes are hashed without uniqueness, so one member can
     * have many relationship rows. collectedId is unique. This entity is also the target of
     * PregnancyChild's childHeadRelationship link.
     */
    private static void buildEntityHeadRelationship(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HeadRelationship");
        entityBuilder.id(20, 2389375802542346440L).lastPropertyId(14, 8281621507425863057L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 9027188681082079265L).flags(1);
        entityBuilder.property("householdCode", 9).id(2, 4133164240575456623L).flags(2048).indexId(51, 3999251231470332125L);
        entityBuilder.property("memberCode", 9).id(3, 5639537847207969760L).flags(2048).indexId(52, 7144641622925015116L);
        entityBuilder.property("headCode", 9).id(4, 4389986044420450638L).flags(2048).indexId(53, 2813701899702857438L);
        entityBuilder.property("relationshipType", 9).id(5, 8554554132703510591L).flags(2050).indexId(66, 2550402863955586418L);
        entityBuilder.property("startType", 9).id(6, 4289200553454205819L).flags(2050).indexId(67, 7300140727026202516L);
        // startDate and endDate use flag 8, a value index on a Date. That supports range
        // conditions on the dates, which hash indexes on Strings do not. Their index ids 146 and
        // 147 sit between HouseholdProxyHead's 145 and 148.
        entityBuilder.property("startDate", 10).id(7, 2526276762265522516L).flags(8).indexId(146, 406424915624611435L);
        entityBuilder.property("endType", 9).id(8, 2122191282875786931L).flags(2050).indexId(68, 8994638764943842914L);
        entityBuilder.property("endDate", 10).id(9, 4108610534254225622L).flags(8).indexId(147, 1120131658843671364L);
        entityBuilder.property("collectedId", 9).id(14, 8281621507425863057L).flags(2080).indexId(99, 8350987752787334098L);
        entityBuilder.property("recentlyCreated", 1).id(12, 5947887877420704736L);
        entityBuilder.property("recentlyCreatedUri", 9).id(13, 8298253492602728574L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Household, entity id 11, with 35 properties whose ids span 1 to 46. Ids 7, 16 to 24
     * and 30 are unused (46 − 11 = 35). code and collectedId are unique. prefixCode, region,
     * location, headCode, proxyHeadCode and modules are hashed for equality lookups. The eight
     * hierarchy columns have no index.
     */
    private static void buildEntityHousehold(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Household");
        entityBuilder.id(11, 1466558823270581169L).lastPropertyId(46, 1217871681249936428L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1638240917441647114L).flags(1);
        entityBuilder.property("prefixCode", 9).id(33, 8454355791971995795L).flags(2048).indexId(118, 885249711197137607L);
        // A unique hash on code means one Household row per code; inserting a household whose code
        // exists fails instead of creating a duplicate.
        entityBuilder.property("code", 9).id(2, 4921649588996848032L).flags(2080).indexId(15, 3332887218290296762L);
        entityBuilder.property("region", 9).id(3, 8328298878910533511L).flags(2048).indexId(16, 2522395591521238536L);
        entityBuilder.property("location", 9).id(42, 5480297400104629944L).flags(2048).indexId(175, 1706748201722665403L);
        entityBuilder.property("type", 9).id(34, 7992975710170571736L).flags(2);
        entityBuilder.property("institutionType", 9).id(35, 7120932739115985022L).flags(2);
        entityBuilder.property("institutionTypeOther", 9).id(36, 3653914046325095768L);
        entityBuilder.property("name", 9).id(4, 8172390383924435452L);
        entityBuilder.property("headCode", 9).id(5, 2253530515774218503L).flags(2048).indexId(17, 4520537242163148738L);
        entityBuilder.property("headName", 9).id(6, 1624772076507935490L);
        entityBuilder.property("proxyHeadType", 9).id(40, 9082036484925243625L).flags(2);
        entityBuilder.property("proxyHeadCode", 9).id(37, 7392708306945777141L).flags(2048).indexId(141, 4651139521181483110L);
        entityBuilder.property("proxyHeadName", 9).id(38, 175419698058763236L);
        entityBuilder.property("proxyHeadRole", 9).id(39, 7730652085911202278L).flags(2);
        entityBuilder.property("hierarchy1", 9).id(8, 3893821040178642382L);
        entityBuilder.property("hierarchy2", 9).id(9, 2970487374586438469L);
        entityBuilder.property("hierarchy3", 9).id(10, 8448487507980643695L);
        entityBuilder.property("hierarchy4", 9).id(11, 8523525445573656446L);
        entityBuilder.property("hierarchy5", 9).id(12, 4406893278783189250L);
        entityBuilder.property("hierarchy6", 9).id(13, 1543104243065200096L);
        entityBuilder.property("hierarchy7", 9).id(14, 7101425740232320414L);
        entityBuilder.property("hierarchy8", 9).id(15, 8923221075168459005L);
        entityBuilder.property("residence", 9).id(41, 3579285121762451631L);
        entityBuilder.property("cbhi", 9).id(43, 1466613703600480408L);
        entityBuilder.property("status", 9).id(32, 1271613943955176026L).flags(2);
        entityBuilder.property("endDate", 10).id(44, 4495667301743533022L);
        // firstVisitRound is an Int with flag 2, so a household with no first round can hold null
        // rather than 0.
        entityBuilder.property("firstVisitRound", 5).id(45, 8159255319373512963L).flags(2);
        entityBuilder.property("collectedId", 9).id(28, 5861578808668040693L).flags(2080).indexId(85, 7829580265406635387L);
        entityBuilder.property("recentlyCreated", 1).id(25, 2364984090495430109L);
        entityBuilder.property("recentlyCreatedUri", 9).id(26, 4278846830027807373L);
        entityBuilder.property("shareable", 1).id(29, 8876621414539336212L);
        entityBuilder.property("preRegistered", 1).id(31, 348059865063500687L);
        // preRegistrationSent is property 46, the highest id, which lastPropertyId repeats.
        entityBuilder.property("preRegistrationSent", 1).id(46, 1217871681249936428L);
        entityBuilder.property("modules", 9).id(27, 3984726289713310883L).flags(2050).indexId(75, 2107987389690368745L);
        entityBuilder.entityDone();
    }

    /**
     * Declares HouseholdCorrection, entity id 44, with properties 1 to 14 in declaration order.
     * visitCode and householdCode are hashed without uniqueness, so a household can have several
     * correction rows. collectedId is unique. Its indexes use ids 182 to 184.
     */
    private static void buildEntityHouseholdCorrection(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HouseholdCorrection");
        entityBuilder.id(44, 9029595847521126753L).lastPropertyId(14, 1055259921293333774L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 165583213214712355L).flags(1);
        entityBuilder.property("visitCode", 9).id(2, 2751176367698126602L).flags(2048).indexId(182, 4801845890217617627L);
        entityBuilder.property("householdCode", 9).id(3, 8579232583577755905L).flags(2048).indexId(183, 8455829847549969154L);
        entityBuilder.property("householdName", 9).id(4, 2944298571837259582L);
        entityBuilder.property("householdType", 9).id(5, 3628611768753423230L);
        entityBuilder.property("institutionType", 9).id(6, 1449608363698821565L);
        entityBuilder.property("institutionTypeOther", 9).id(7, 4233943873750944734L);
        entityBuilder.property("residence", 9).id(8, 821852291991034711L);
        entityBuilder.property("cbhi", 9).id(9, 2766995518299215927L);
        entityBuilder.property("correctionReason", 9).id(10, 122287151989611807L);
        entityBuilder.property("correctionReasonOther", 9).id(11, 2795973493397793822L);
        entityBuilder.property("collectedId", 9).id(12, 5599255514578422097L).flags(2080).indexId(184, 879455907293943988L);
        entityBuilder.property("recentlyCreated", 1).id(13, 7816434343393770756L);
        entityBuilder.property("recentlyCreatedUri", 9).id(14, 1055259921293333774L);
        entityBuilder.entityDone();
    }

    /**
     * Declares HouseholdProxyHead, entity id 36, properties 1 to 14 in order. Index ids 142 to 145
     * and 148 to 151 belong here; 146 and 147 belong to HeadRelationship's date indexes. startDate
     * and endDate carry value indexes for range conditions. proxyHeadType and proxyHeadRole are
     * hashed with flag 2050.
     */
    private static void buildEntityHouseholdProxyHead(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HouseholdProxyHead");
        entityBuilder.id(36, 3224852646740531338L).lastPropertyId(14, 4613379474810259702L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5426910839152325930L).flags(1);
        entityBuilder.property("visitCode", 9).id(2, 8297983214953418060L).flags(2048).indexId(142, 2156727143269465755L);
        entityBuilder.property("householdCode", 9).id(3, 5893447205059323832L).flags(2048).indexId(143, 2615914080166352411L);
        entityBuilder.property("proxyHeadType", 9).id(4, 6343889924850955445L).flags(2050).indexId(148, 145356123762416789L);
        entityBuilder.property("proxyHeadCode", 9).id(5, 3296784804264375477L).flags(2048).indexId(144, 5238849972869025843L);
        entityBuilder.property("proxyHeadName", 9).id(6, 5722266428182424021L);
        entityBuilder.property("proxyHeadRole", 9).id(7, 6108800235399617160L).flags(2050).indexId(149, 6015725771099834955L);
        entityBuilder.property("startDate", 10).id(8, 8529755548316939191L).flags(8).indexId(150, 2125061425285133657L);
        entityBuilder.property("endDate", 10).id(9, 2636423848147417063L).flags(8).indexId(151, 5386424467845350383L);
        entityBuilder.property("reason", 9).id(10, 4826583056419760680L).flags(2);
        entityBuilder.property("reasonOther", 9).id(11, 9027758436443366396L);
        entityBuilder.property("collectedId", 9).id(12, 2554721153119500239L).flags(2080).indexId(145, 7976523965992945712L);
        entityBuilder.property("recentlyCreated", 1).id(13, 6913370473102932547L);
        entityBuilder.property("recentlyCreatedUri", 9).id(14, 4613379474810259702L);
        entityBuilder.entityDone();
    }

    /**
     * Declares HouseholdRelocation, entity id 33, with 15 properties whose ids span 1 to 22. Ids
     * 3, 4, 7, 8, 9, 14 and 15 are unused (22 − 7 = 15). visitCode, householdCode,
     * destinationLocationId and headCode are hashed without uniqueness. originLocationId and
     * destinationHouseholdId are not indexed. collectedId is unique.
     */
    private static void buildEntityHouseholdRelocation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("HouseholdRelocation");
        entityBuilder.id(33, 2662852511544938909L).lastPropertyId(22, 4112356900167458140L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8384529102757141478L).flags(1);
        entityBuilder.property("visitCode", 9).id(2, 6395256632685955864L).flags(2048).indexId(127, 2621193980673106442L);
        entityBuilder.property("householdCode", 9).id(13, 4004809757540875489L).flags(2048).indexId(169, 5212335022454260549L);
        entityBuilder.property("originLocationId", 9).id(16, 6875521317437670300L);
        entityBuilder.property("relocationDestination", 9).id(17, 4587422218901471250L);
        entityBuilder.property("destinationLocationId", 9).id(18, 386486654647603025L).flags(2048).indexId(171, 2835731442335786265L);
        entityBuilder.property("destinationHouseholdId", 9).id(19, 3627245119053439560L);
        entityBuilder.property("wholeHousehold", 1).id(20, 4388808904801574862L);
        entityBuilder.property("headCode", 9).id(5, 187909621943014161L).flags(2048).indexId(130, 622708486943886688L);
        entityBuilder.property("headName", 9).id(6, 3382415603002798447L);
        // relocationDate is a Date and relocationReason a String, ids 21 and 22, with 22 being the
        // value lastPropertyId repeats.
        entityBuilder.property("relocationDate", 10).id(21, 1020266450263829843L);
        entityBuilder.property("relocationReason", 9).id(22, 4112356900167458140L);
        entityBuilder.property("collectedId", 9).id(10, 8097773734176027325L).flags(2080).indexId(132, 1880481815754780721L);
        entityBuilder.property("recentlyCreated", 1).id(11, 7168525907945626400L);
        entityBuilder.property("recentlyCreatedUri", 9).id(12, 5911237488680577761L);
        entityBuilder.entityDone();
    }

    /**
     * Declares IncompleteVisit, entity id 25, whose property ids span 1 to 10 with 6 and 7 unused.
     * visitCode and memberCode are hashed without uniqueness, so one visit can have many rows.
     * reason carries flag 2 without an index. memberCode, property 10, is the highest id, though
     * it is declared third.
     */
    private static void buildEntityIncompleteVisit(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("IncompleteVisit");
        entityBuilder.id(25, 5164176128447748791L).lastPropertyId(10, 1639716293860464072L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2784649561582739190L).flags(1);
        entityBuilder.property("visitCode", 9).id(9, 2357557344605726650L).flags(2048).indexId(114, 358165878307288462L);
        entityBuilder.property("memberCode", 9).id(10, 1639716293860464072L).flags(2048).indexId(115, 3402150327573262491L);
        entityBuilder.property("reason", 9).id(2, 2853630552028545313L).flags(2);
        entityBuilder.property("reasonOther", 9).id(3, 4249570797175088918L);
        entityBuilder.property("collectedId", 9).id(8, 6147106756106829952L).flags(2080).indexId(86, 8874991703009981547L);
        entityBuilder.property("recentlyCreated", 1).id(4, 2027498616017061860L);
        entityBuilder.property("recentlyCreatedUri", 9).id(5, 5917779927443900377L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Inmigration, entity id 22, properties 1 to 14. memberCode, originCode,
     * destinationCode and visitCode are hashed without uniqueness, so one member can have many
     * in-migration rows. collectedId is unique. type and extMigType carry flag 2 without an index.
     */
    private static void buildEntityInmigration(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Inmigration");
        entityBuilder.id(22, 8558377030680171203L).lastPropertyId(14, 287171824635398461L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1440221648797133215L).flags(1);
        entityBuilder.property("memberCode", 9).id(2, 4556398392412246025L).flags(2048).indexId(57, 2106063976632284907L);
        entityBuilder.property("type", 9).id(3, 5066621960863203210L).flags(2);
        entityBuilder.property("extMigType", 9).id(12, 4270296408225220650L).flags(2);
        entityBuilder.property("originCode", 9).id(4, 4527620543586349714L).flags(2048).indexId(58, 7174484386912693312L);
        entityBuilder.property("originOther", 9).id(5, 1978300852066168044L);
        entityBuilder.property("destinationCode", 9).id(6, 7892710566264443277L).flags(2048).indexId(59, 6304305741771109315L);
        entityBuilder.property("migrationDate", 10).id(7, 3543114401386748617L);
        entityBuilder.property("migrationReason", 9).id(8, 9045273719347956248L);
        entityBuilder.property("migrationReasonOther", 9).id(14, 287171824635398461L);
        entityBuilder.property("visitCode", 9).id(9, 2140468262032824280L).flags(2048).indexId(60, 3641365062876875778L);
        entityBuilder.property("collectedId", 9).id(13, 3725934714821739851L).flags(2080).indexId(87, 6457446851196382448L);
        entityBuilder.property("recentlyCreated", 1).id(10, 2055096874452751158L);
        entityBuilder.property("recentlyCreatedUri", 9).id(11, 6799864465011764947L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Location, entity id 42, properties 1 to 19 in order. code and collectedId are
     * unique. region is hashed. The coordinates and the four cos/sin columns are plain Doubles
     * that ObjectBox stores as given; nothing here computes them from gpsLatitude or gpsLongitude.
     */
    private static void buildEntityLocation(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Location");
        entityBuilder.id(42, 6840127861134965745L).lastPropertyId(19, 5620351104110690220L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7500636980022944780L).flags(1);
        entityBuilder.property("code", 9).id(2, 7582798424931250815L).flags(2080).indexId(176, 5643579588365275217L);
        entityBuilder.property("name", 9).id(3, 6101999011165596786L);
        entityBuilder.property("region", 9).id(4, 2066314292639917689L).flags(2048).indexId(177, 2199199061511989871L);
        entityBuilder.property("type", 9).id(5, 1868354375815405639L).flags(2);
        entityBuilder.property("typeOther", 9).id(6, 4218129068644271573L);
        entityBuilder.property("gpsNull", 1).id(7, 1126025395602150037L);
        // Type 8 is ObjectBox Double. Flag 2 marks these as wrapper fields, so a missing
        // coordinate can be null instead of 0.0. gpsNull above is a separate Bool column that
        // ObjectBox keeps independently.
        entityBuilder.property("gpsAccuracy", 8).id(8, 7219199025329260738L).flags(2);
        entityBuilder.property("gpsAltitude", 8).id(9, 3242421340555717751L).flags(2);
        entityBuilder.property("gpsLatitude", 8).id(10, 8741915344400283903L).flags(2);
        entityBuilder.property("gpsLongitude", 8).id(11, 3939187948158295132L).flags(2);
        entityBuilder.property("cosLatitude", 8).id(12, 3539463030285119454L).flags(2);
        entityBuilder.property("sinLatitude", 8).id(13, 3396909579767110918L).flags(2);
        entityBuilder.property("cosLongitude", 8).id(14, 2725635678115990773L).flags(2);
        entityBuilder.property("sinLongitude", 8).id(15, 4788480431044055957L).flags(2);
        entityBuilder.property("noLongerExists", 1).id(16, 6173002011639891534L);
        entityBuilder.property("collectedId", 9).id(17, 1360570137310212219L).flags(2080).indexId(178, 8310137031933957573L);
        entityBuilder.property("recentlyCreated", 1).id(18, 1481339411958475941L);
        entityBuilder.property("recentlyCreatedUri", 9).id(19, 5620351104110690220L);
        entityBuilder.entityDone();
    }

    /**
     * Declares MaritalRelationship, entity id 14, properties 1 to 13. memberA_code and
     * memberB_code are hashed separately. Finding every relationship of one member therefore needs
     * an equality query on each column, since neither index covers the other. startDate and
     * endDate have value indexes, and collectedId is unique.
     */
    private static void buildEntityMaritalRelationship(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MaritalRelationship");
        entityBuilder.id(14, 762193319076805644L).lastPropertyId(13, 7168340055270847356L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2290062621927983231L).flags(1);
        entityBuilder.property("memberA_code", 9).id(2, 780432659130147099L).flags(2048).indexId(33, 5178140753538986993L);
        entityBuilder.property("memberB_code", 9).id(3, 162106893684064057L).flags(2048).indexId(34, 4529272862290925871L);
        entityBuilder.property("isPolygamic", 1).id(12, 1300779593591546700L).flags(2);
        // polygamicId is property 13, the highest, which lastPropertyId repeats. It has no index,
        // so grouping rows by it reads every row.
        entityBuilder.property("polygamicId", 9).id(13, 7168340055270847356L);
        entityBuilder.property("startStatus", 9).id(4, 1264191054107593698L).flags(2050).indexId(152, 5441068888068978300L);
        entityBuilder.property("startDate", 10).id(5, 2440170281216456280L).flags(8).indexId(153, 5150467445071997025L);
        entityBuilder.property("endStatus", 9).id(6, 8407526273440748142L).flags(2050).indexId(154, 581143246777885344L);
        entityBuilder.property("endDate", 10).id(7, 2328660741193187207L).flags(8).indexId(155, 6222845352528175693L);
        entityBuilder.property("visitCode", 9).id(11, 5547104741467499921L).flags(2048).indexId(113, 1490030673178475722L);
        entityBuilder.property("collectedId", 9).id(10, 1786303008019794553L).flags(2080).indexId(88, 6838328199797031765L);
        entityBuilder.property("recentlyCreated", 1).id(8, 8355011118466637413L);
        entityBuilder.property("recentlyCreatedUri", 9).id(9, 6486703108143208592L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Member, entity id 12, with 42 properties whose ids span 1 to 53. Ids 25 to 33, 45
     * and 47 are unused (53 − 11 = 42). code and collectedId are unique. Parents, spouse,
     * household, entry household and modules are hashed without uniqueness. memberUpdateRound,
     * property 53, is the id lastPropertyId repeats.
     */
    private static void buildEntityMember(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Member");
        entityBuilder.id(12, 5667991198190393360L).lastPropertyId(53, 5081890721147362345L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3351257256812676610L).flags(1);
        entityBuilder.property("prefixCode", 9).id(41, 8035522909202246722L).flags(2048).indexId(116, 1020482705736869746L);
        // A unique hash on code means one Member row per code; a second put of a new object with
        // an existing code fails.
        entityBuilder.property("code", 9).id(2, 1221095651996123425L).flags(2080).indexId(18, 1440578459796751393L);
        entityBuilder.property("name", 9).id(3, 327112486704381865L);
        entityBuilder.property("firstName", 9).id(48, 6619256909816713024L);
        entityBuilder.property("middleName", 9).id(49, 4455581498299644518L);
        entityBuilder.property("lastName", 9).id(50, 76255364714612240L);
        entityBuilder.property("gender", 9).id(4, 3216798214009996861L).flags(2050).indexId(61, 2905810684912346585L);
        entityBuilder.property("dob", 10).id(5, 402149882911978808L);
        // age and ageAtDeath are type 5 without flag 2, so they behave as primitive ints that
        // default to 0, whereas memberUpdateRound below carries flag 2 and can be null.
        entityBuilder.property("age", 5).id(6, 569333044267633268L);
        entityBuilder.property("ageAtDeath", 5).id(7, 788745505368619038L);
        entityBuilder.property("motherCode", 9).id(8, 7673327863841448091L).flags(2048).indexId(19, 9065352601739089036L);
        entityBuilder.property("motherName", 9).id(9, 5810666726871257363L);
        entityBuilder.property("fatherCode", 9).id(10, 7407527577124208412L).flags(2048).indexId(20, 1885459296067113163L);
        entityBuilder.property("fatherName", 9).id(11, 3408108621636300212L);
        entityBuilder.property("maritalStatus", 9).id(12, 1436876977517935697L).flags(2);
        entityBuilder.property("spouseCode", 9).id(13, 3349991057158877479L).flags(2048).indexId(21, 9134344242571619205L);
        entityBuilder.property("spouseName", 9).id(14, 3648879406424335700L);
        entityBuilder.property("education", 9).id(38, 1705648487545366043L);
        entityBuilder.property("religion", 9).id(39, 5518022156419366831L);
        entityBuilder.property("phonePrimary", 9).id(42, 8581839317326232470L);
        entityBuilder.property("phoneAlternative", 9).id(43, 6814987714033432594L);
        entityBuilder.property("occupation", 9).id(51, 3751047185295720201L);
        entityBuilder.property("otherOccupation", 9).id(52, 8128992036574326490L);
        entityBuilder.property("memberUpdateRound", 5).id(53, 5081890721147362345L).flags(2);
        entityBuilder.property("householdCode", 9).id(15, 4106683885017221017L).flags(2048).indexId(22, 985028927494779795L);
        // householdName is hashed too, so members can be fetched by exact household name; a hash
        // index does not help with partial-name matches.
        entityBuilder.property("householdName", 9).id(16, 5870211948281697211L).flags(2048).indexId(23, 9209263909294558900L);
        entityBuilder.property("startType", 9).id(17, 6290133254729179730L).flags(2050).indexId(62, 5099979835047845424L);
        entityBuilder.property("startDate", 10).id(18, 4869001469003863049L);
        entityBuilder.property("endType", 9).id(19, 8087655931439650579L).flags(2050).indexId(63, 2206846367303775746L);
        entityBuilder.property("endDate", 10).id(20, 2872273222716932441L);
        entityBuilder.property("entryHousehold", 9).id(21, 3583470172250210506L).flags(2048).indexId(24, 4727995633530166961L);
        entityBuilder.property("entryType", 9).id(22, 4099575016158635621L).flags(2);
        entityBuilder.property("entryDate", 10).id(23, 2244428197372122620L);
        entityBuilder.property("headRelationshipType", 9).id(24, 537517447348101197L).flags(2050).indexId(25, 7613072360077807961L);
        entityBuilder.property("status", 9).id(40, 6283340205906828226L).flags(2);
        entityBuilder.property("pregnancyStatus", 9).id(44, 196804165014703982L).flags(2);
        entityBuilder.property("pregnancyOutcomeDate", 10).id(46, 9029693993083651658L);
        entityBuilder.property("collectedId", 9).id(37, 1060339163764572441L).flags(2080).indexId(89, 5863625788014765223L);
        entityBuilder.property("recentlyCreated", 1).id(34, 3948645726340917572L);
        entityBuilder.property("recentlyCreatedUri", 9).id(35, 7961567632028419200L);
        entityBuilder.property("modules", 9).id(36, 5760366312071948844L).flags(2050).indexId(73, 8867143452776142781L);
        entityBuilder.entityDone();
    }

    /**
     * Declares MemberCorrection, entity id 45, properties 1 to 17 in declaration order. visitCode,
     * memberCode, fatherCode and motherCode are hashed without uniqueness, using index ids 185 to
     * 188. collectedId is unique with 189. gender carries flag 2 and no index.
     */
    private static void buildEntityMemberCorrection(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MemberCorrection");
        entityBuilder.id(45, 8178213620933139168L).lastPropertyId(17, 6559856126156638898L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5227536847850885964L).flags(1);
        entityBuilder.property("visitCode", 9).id(2, 1183892754507123892L).flags(2048).indexId(185, 1641577715305842640L);
        entityBuilder.property("memberCode", 9).id(3, 9134766806140270678L).flags(2048).indexId(186, 6995544378720223321L);
        entityBuilder.property("firstName", 9).id(4, 7366727472429461L);
        entityBuilder.property("middleName", 9).id(5, 1790187474366375226L);
        entityBuilder.property("lastName", 9).id(6, 8997155679699655889L);
        entityBuilder.property("gender", 9).id(7, 6666156516490864761L).flags(2);
        entityBuilder.property("dob", 10).id(8, 1903201960608245220L);
        entityBuilder.property("fatherCode", 9).id(9, 3546023690656068688L).flags(2048).indexId(187, 3476125298533127017L);
        entityBuilder.property("fatherName", 9).id(10, 8159421652594226735L);
        entityBuilder.property("motherCode", 9).id(11, 5708123666678871330L).flags(2048).indexId(188, 4950576323727644243L);
        entityBuilder.property("motherName", 9).id(12, 5143934778586847739L);
        entityBuilder.property("correctionReason", 9).id(13, 6098573488718993787L);
        entityBuilder.property("correctionReasonOther", 9).id(14, 3703046341018035916L);
        entityBuilder.property("collectedId", 9).id(15, 8175125981806258737L).flags(2080).indexId(189, 7372511883706905269L);
        entityBuilder.property("recentlyCreated", 1).id(16, 42073081973011353L);
        entityBuilder.property("recentlyCreatedUri", 9).id(17, 6559856126156638898L);
        entityBuilder.entityDone();
    }

    /**
     * Declares MemberEnumerationDraft, entity id 39, properties 1 to 9. Only visitId is indexed,
     * by a value index (166) on the Long, which supports both equality and range conditions.
     * visitCode and householdCode have no index here, unlike most entities. startedBy, property 9,
     * is the id lastPropertyId repeats.
     */
    private static void buildEntityMemberEnumerationDraft(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MemberEnumerationDraft");
        entityBuilder.id(39, 6445530291478240208L).lastPropertyId(9, 387170178934545278L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5486108436398366457L).flags(1);
        entityBuilder.property("visitId", 6).id(2, 7590127647108928023L).flags(8).indexId(166, 3920313245231266746L);
        entityBuilder.property("visitCode", 9).id(3, 6429954614607771251L);
        entityBuilder.property("householdCode", 9).id(4, 1929030802945826279L);
        entityBuilder.property("formFilename", 9).id(5, 1735274323022098853L);
        entityBuilder.property("formVersion", 9).id(8, 1681243327564708291L);
        entityBuilder.property("startedBy", 9).id(9, 387170178934545278L);
        entityBuilder.property("createdDate", 10).id(6, 7760630075758168794L);
        entityBuilder.property("updatedDate", 10).id(7, 1062673292057279248L);
        entityBuilder.entityDone();
    }

    /**
     * Declares MemberIdChange, entity id 41, properties 1 to 11. newCode and collectedId are
     * hashed, but collectedId is not unique here, unlike most entities. oldCode has no index, so
     * finding a change by its old code reads every row.
     */
    private static void buildEntityMemberIdChange(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MemberIdChange");
        entityBuilder.id(41, 8520416673961227165L).lastPropertyId(11, 5136683293387199496L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2955909107911434597L).flags(1);
        entityBuilder.property("oldCode", 9).id(2, 720476392098953987L);
        entityBuilder.property("newCode", 9).id(3, 1770867543885411048L).flags(2048).indexId(173, 7420446424905771027L);
        entityBuilder.property("memberName", 9).id(4, 4566597958560967961L);
        entityBuilder.property("takenBy", 9).id(5, 8535962279543267940L);
        // Flag 2048 without 32: several MemberIdChange rows may share a collectedId, and ObjectBox
        // will not reject the second one.
        entityBuilder.property("collectedId", 9).id(6, 828099717470876773L).flags(2048).indexId(174, 8195951404049920848L);
        entityBuilder.property("changedDate", 10).id(7, 4492082647273620959L);
        entityBuilder.property("replacements", 9).id(8, 3810751184159129873L);
        entityBuilder.property("files", 9).id(9, 2384245294224007727L);
        entityBuilder.property("filesPending", 1).id(10, 2715536313945832915L);
        entityBuilder.property("acceptedUnderOldCode", 9).id(11, 5136683293387199496L);
        entityBuilder.entityDone();
    }

    /**
     * Declares MemberUpdate, entity id 43, properties 1 to 25 in declaration order. Each current
     * field (religion, education, occupation, phones) has a matching previous* column stored next
     * to it. visitCode and memberCode are hashed without uniqueness, so a member can have several
     * update rows. collectedId is unique.
     */
    private static void buildEntityMemberUpdate(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("MemberUpdate");
        entityBuilder.id(43, 7402532783109954752L).lastPropertyId(25, 1015028381638905681L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 6715130353660458985L).flags(1);
        entityBuilder.property("visitCode", 9).id(2, 8152060345295609535L).flags(2048).indexId(179, 1769339261729699588L);
        entityBuilder.property("memberCode", 9).id(3, 5488167611869618384L).flags(2048).indexId(180, 5727406319188361425L);
        // roundNumber and previousMemberUpdateRound are Ints with flag 2, so either can hold null
        // rather than 0.
        entityBuilder.property("roundNumber", 5).id(4, 4078572075359560167L).flags(2);
        entityBuilder.property("religionAnswer", 9).id(5, 8167231817723268102L);
        entityBuilder.property("otherReligion", 9).id(6, 7533030228014889456L);
        entityBuilder.property("religion", 9).id(7, 1911947840673868852L);
        entityBuilder.property("everattendedSchool", 9).id(8, 7027119055926017434L);
        entityBuilder.property("preSchool", 9).id(9, 7777187447804022902L);
        entityBuilder.property("eduStatus", 9).id(10, 8743614009107110393L);
        entityBuilder.property("education", 9).id(11, 3114079775894267929L);
        entityBuilder.property("occupation", 9).id(12, 5567687013831320319L);
        entityBuilder.property("otherOccupation", 9).id(13, 6960409293536515494L);
        entityBuilder.property("phonePrimary", 9).id(14, 5154575087082043449L);
        entityBuilder.property("phoneAlternative", 9).id(15, 4019204892889494327L);
        entityBuilder.property("previousReligion", 9).id(16, 420288219860330457L);
        entityBuilder.property("previousEducation", 9).id(17, 3648299350450263064L);
        entityBuilder.property("previousOccupation", 9).id(18, 7811001885100246695L);
        entityBuilder.property("previousOtherOccupation", 9).id(19, 4213870438822889972L);
        entityBuilder.property("previousPhonePrimary", 9).id(20, 697021427922174197L);
        entityBuilder.property("previousPhoneAlternative", 9).id(21, 8862877162925598875L);
        entityBuilder.property("previousMemberUpdateRound", 5).id(22, 4081227102958817224L).flags(2);
        entityBuilder.property("collectedId", 9).id(23, 7781652219919741494L).flags(2080).indexId(181, 595698581412349759L);
        entityBuilder.property("recentlyCreated", 1).id(24, 4259955422503244463L);
        entityBuilder.property("recentlyCreatedUri", 9).id(25, 1015028381638905681L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Module, entity id 3, with four properties. code holds index id 3 and is unique, so
     * there is one Module row per code. name and description have no index.
     */
    private static void buildEntityModule(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Module");
        entityBuilder.id(3, 5435278602537800520L).lastPropertyId(4, 8743189468983179883L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7270001234448096763L).flags(1);
        entityBuilder.property("code", 9).id(2, 3470626688687618421L).flags(2080).indexId(3, 3875251052571884146L);
        entityBuilder.property("name", 9).id(3, 3201927432008489433L);
        entityBuilder.property("description", 9).id(4, 8743189468983179883L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Outmigration, entity id 16, whose property ids span 1 to 13 with 6 unused.
     * memberCode, originCode, destinationCode and visitCode are hashed without uniqueness.
     * collectedId is unique. migrationReasonOther, property 13, is the id lastPropertyId repeats,
     * though it is declared eighth.
     */
    private static void buildEntityOutmigration(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Outmigration");
        entityBuilder.id(16, 3819298482554722089L).lastPropertyId(13, 613250338264487999L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 8362195345808277114L).flags(1);
        entityBuilder.property("memberCode", 9).id(2, 7453383504916054652L).flags(2048).indexId(40, 3234554773596068924L);
        entityBuilder.property("migrationType", 9).id(3, 1745492702549750888L).flags(2);
        entityBuilder.property("originCode", 9).id(4, 5053974839626091237L).flags(2048).indexId(41, 231010560994140111L);
        entityBuilder.property("destinationCode", 9).id(5, 4985869693124237086L).flags(2048).indexId(42, 6594922419840177247L);
        entityBuilder.property("migrationDate", 10).id(7, 7459600258499539749L);
        entityBuilder.property("migrationReason", 9).id(8, 3717592668762805886L);
        entityBuilder.property("migrationReasonOther", 9).id(13, 613250338264487999L);
        entityBuilder.property("visitCode", 9).id(9, 4925887990413343720L).flags(2048).indexId(43, 3563834430307602453L);
        entityBuilder.property("collectedId", 9).id(12, 2261491668948971072L).flags(2080).indexId(90, 8889797998005525778L);
        entityBuilder.property("recentlyCreated", 1).id(10, 4882234072737107050L);
        entityBuilder.property("recentlyCreatedUri", 9).id(11, 7556909418689901606L);
        entityBuilder.entityDone();
    }

    /**
     * Declares PregnancyChild, entity id 15, whose property ids span 1 to 12 with 7 unused.
     * outcomeCode and childCode are hashed, and collectedId is unique. It ends with two to-one
     * links, to PregnancyOutcome and to HeadRelationship, each stored as a relation-typed id
     * property.
     */
    private static void buildEntityPregnancyChild(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PregnancyChild");
        entityBuilder.id(15, 4705936129891303264L).lastPropertyId(12, 3913420844169172501L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2684030880021687410L).flags(1);
        entityBuilder.property("outcomeCode", 9).id(2, 8824592901475961064L).flags(2048).indexId(35, 8122307145387315877L);
        entityBuilder.property("outcomeType", 9).id(3, 1175142734531603014L).flags(2);
        entityBuilder.property("childCode", 9).id(4, 1249762245147097881L).flags(2048).indexId(36, 1721521802290423973L);
        entityBuilder.property("childOrdinalPosition", 5).id(5, 6110844930661124760L).flags(2);
        entityBuilder.property("childHeadRelationshipType", 9).id(11, 7254300316628327267L).flags(2);
        entityBuilder.property("collectedId", 9).id(12, 3913420844169172501L).flags(2080).indexId(91, 3962141859746243955L);
        entityBuilder.property("recentlyCreated", 1).id(9, 317397868525718992L);
        entityBuilder.property("recentlyCreatedUri", 9).id(10, 8063979545576872502L);
        // Relation to PregnancyOutcome through the to-one named "outcome". Flags 1544 make it
        // virtual, value-indexed and skipped in the index when the id is 0, so children with no
        // outcome set are not listed under any outcome.
        entityBuilder.property("outcomeId", "PregnancyOutcome", "outcome", 11).id(6, 1321471512305634297L).flags(1544).indexId(37, 6521620120535022703L);
        // Second link, "childHeadRelationship", to HeadRelationship, with the same 1544 flags.
        // Both its id (8) and its index id (39) sit below the entity's highest ids even though it
        // is declared last.
        entityBuilder.property("childHeadRelationshipId", "HeadRelationship", "childHeadRelationship", 11).id(8, 4339828814283676446L).flags(1544).indexId(39, 1561595666871032662L);
        entityBuilder.entityDone();
    }

    /**
     * Declares PregnancyOutcome, entity id 13, whose property ids span 1 to 16 with 11, 12 and 13
     * unused. code and collectedId are unique. motherCode, fatherCode and visitCode are hashed
     * without uniqueness. This entity is the target of PregnancyChild's "outcome" link.
     */
    private static void buildEntityPregnancyOutcome(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PregnancyOutcome");
        entityBuilder.id(13, 6711218666484267288L).lastPropertyId(16, 8419172682328156868L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3808038865823309891L).flags(1);
        entityBuilder.property("code", 9).id(2, 6974846538281675009L).flags(2080).indexId(26, 7450395106692363893L);
        entityBuilder.property("motherCode", 9).id(3, 4645085235297788812L).flags(2048).indexId(27, 1065846314774413949L);
        entityBuilder.property("fatherCode", 9).id(4, 5718014286625722122L).flags(2048).indexId(28, 2251584799617793661L);
        // numberOfOutcomes and numberOfLivebirths are Ints with flag 2, so an unfilled count stays
        // null rather than 0.
        entityBuilder.property("numberOfOutcomes", 5).id(5, 9103116633862824046L).flags(2);
        entityBuilder.property("numberOfLivebirths", 5).id(6, 1301490141218821663L).flags(2);
        entityBuilder.property("outcomeDate", 10).id(7, 268454912903570115L);
        entityBuilder.property("birthPlace", 9).id(8, 5415954257018039477L).flags(2);
        entityBuilder.property("birthPlaceOther", 9).id(9, 5478992528725029768L);
        entityBuilder.property("visitCode", 9).id(10, 3612070313632398161L).flags(2048).indexId(29, 3733979065695396639L);
        entityBuilder.property("collectedId", 9).id(16, 8419172682328156868L).flags(2080).indexId(92, 1729127388774740945L);
        entityBuilder.property("recentlyCreated", 1).id(14, 575101576832350405L);
        entityBuilder.property("recentlyCreatedUri", 9).id(15, 8811241383821536272L);
        entityBuilder.entityDone();
    }

    /**
     * Declares PregnancyRegistration, entity id 21, with 22 properties whose ids span 1 to 28. Ids
     * 5 to 10 are unused (28 − 6 = 22). code and collectedId are unique. motherCode and visitCode
     * are hashed without uniqueness. The summary_* columns are ordinary stored values with no
     * index; nothing in this schema derives them from PregnancyVisit.
     */
    private static void buildEntityPregnancyRegistration(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PregnancyRegistration");
        entityBuilder.id(21, 4385528013949997550L).lastPropertyId(28, 2935713593469486254L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 300889913377292022L).flags(1);
        entityBuilder.property("code", 9).id(2, 8637403930722563237L).flags(2080).indexId(54, 609645643592719462L);
        entityBuilder.property("motherCode", 9).id(3, 4395449846946468292L).flags(2048).indexId(55, 5724396869753634883L);
        entityBuilder.property("recordedDate", 10).id(4, 6417923886699327635L);
        entityBuilder.property("weeksGestation", 5).id(27, 2367874481941237887L).flags(2);
        entityBuilder.property("lmpDate", 10).id(11, 6381215411249329857L);
        // firstPregnancy is property 28, the id lastPropertyId repeats, and is typed String (9),
        // not Bool.
        entityBuilder.property("firstPregnancy", 9).id(28, 2935713593469486254L);
        entityBuilder.property("expectedDeliveryDate", 10).id(12, 5878134385734848730L);
        entityBuilder.property("status", 9).id(13, 56433245029171928L).flags(2);
        entityBuilder.property("visitCode", 9).id(14, 591142650927775836L).flags(2048).indexId(56, 4791760148464300258L);
        entityBuilder.property("summary_antepartum_count", 5).id(18, 6382982484297261840L).flags(2);
        entityBuilder.property("summary_postpartum_count", 5).id(19, 658329417818610620L).flags(2);
        entityBuilder.property("summary_last_visit_status", 9).id(20, 415542767760873297L).flags(2);
        entityBuilder.property("summary_last_visit_type", 9).id(21, 3423521693999175138L).flags(2);
        entityBuilder.property("summary_last_visit_date", 10).id(26, 6087038116073467639L);
        entityBuilder.property("summary_first_visit_date", 10).id(22, 221300037472000368L);
        entityBuilder.property("summary_has_pregnancy_outcome", 1).id(23, 7678453820508109790L).flags(2);
        entityBuilder.property("summary_nr_outcomes", 5).id(24, 5041066273807792174L).flags(2);
        entityBuilder.property("summary_followup_completed", 1).id(25, 6476242248478211992L).flags(2);
        entityBuilder.property("collectedId", 9).id(17, 5858247770463033931L).flags(2080).indexId(93, 9135220409454754717L);
        entityBuilder.property("recentlyCreated", 1).id(15, 661677106363381061L);
        entityBuilder.property("recentlyCreatedUri", 9).id(16, 928193412132595590L);
        entityBuilder.entityDone();
    }

    /**
     * Declares PregnancyVisit, entity id 34, with 20 properties whose ids span 1 to 26. Ids 11 to
     * 13 and 16 to 18 are unused. code is hashed but not unique here, unlike
     * PregnancyRegistration.code, so several visits can share one code. visitCode and motherCode
     * are hashed as well, and collectedId is unique.
     */
    private static void buildEntityPregnancyVisit(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PregnancyVisit");
        entityBuilder.id(34, 911145539395431552L).lastPropertyId(26, 3912256084644882406L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1826208788941510708L).flags(1);
        entityBuilder.property("code", 9).id(2, 3685230264702468287L).flags(2048).indexId(133, 6847729576737502056L);
        entityBuilder.property("visitCode", 9).id(3, 6237658157123006941L).flags(2048).indexId(134, 7080353686404862485L);
        entityBuilder.property("motherCode", 9).id(4, 60471566846765457L).flags(2048).indexId(135, 283352291522532033L);
        entityBuilder.property("status", 9).id(5, 4124977510985434133L).flags(2);
        // visitNumber and weeksGestation are Ints with flag 2, and the Bool answers below also
        // carry flag 2, so each can be null when a question was not asked.
        entityBuilder.property("visitNumber", 5).id(6, 3930249521512896398L).flags(2);
        entityBuilder.property("visitType", 9).id(7, 3874270327031968658L).flags(2);
        entityBuilder.property("visitDate", 10).id(8, 6782897278179002401L);
        entityBuilder.property("weeksGestation", 5).id(9, 598402035258221248L).flags(2);
        entityBuilder.property("prenatalCareReceived", 1).id(10, 6421127826101848949L).flags(2);
        entityBuilder.property("hasBirthPlan", 1).id(14, 3748911373719414891L).flags(2);
        entityBuilder.property("expectedBirthPlace", 9).id(15, 1992568544335826016L).flags(2);
        entityBuilder.property("postpartumComplications", 1).id(19, 7218585495233536005L).flags(2);
        entityBuilder.property("postpartumComplicationDetails", 9).id(20, 5508139743170285657L);
        entityBuilder.property("breastfeedingStatus", 9).id(21, 3699856944240805055L).flags(2);
        entityBuilder.property("resumedDailyActivities", 1).id(22, 5585048057264933301L).flags(2);
        entityBuilder.property("attendedPostpartumCheckup", 1).id(23, 2552935418753146645L).flags(2);
        entityBuilder.property("collectedId", 9).id(24, 5321219956019077309L).flags(2080).indexId(136, 8049452660526309277L);
        entityBuilder.property("recentlyCreated", 1).id(25, 7500843504805419179L);
        entityBuilder.property("recentlyCreatedUri", 9).id(26, 3912256084644882406L);
        entityBuilder.entityDone();
    }

    /**
     * Declares PregnancyVisitChild, entity id 35, properties 1 to 14 in order. pregnancyCode and
     * childCode are hashed, and collectedId is unique. The last property is the to-one "visit" to
     * PregnancyVisit. childWeight is a Double with flag 2.
     */
    private static void buildEntityPregnancyVisitChild(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("PregnancyVisitChild");
        entityBuilder.id(35, 4792994646347964930L).lastPropertyId(14, 6277006418273172840L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2019131073103056226L).flags(1);
        entityBuilder.property("pregnancyCode", 9).id(2, 3827859397403262776L).flags(2048).indexId(137, 9050626615849366619L);
        entityBuilder.property("outcomeType", 9).id(3, 8571914526437060180L).flags(2);
        entityBuilder.property("childCode", 9).id(4, 6300183041053636957L).flags(2048).indexId(138, 6676449039338104322L);
        entityBuilder.property("childStatus", 9).id(5, 6439229261938059906L).flags(2);
        entityBuilder.property("childWeight", 8).id(6, 6440497132941078718L).flags(2);
        entityBuilder.property("childIllnessSymptoms", 9).id(7, 6444781564976675630L).flags(2);
        entityBuilder.property("childBreastfeedingStatus", 9).id(8, 6008637344410899730L).flags(2);
        entityBuilder.property("childImmunizationStatus", 9).id(9, 5752934985941279916L).flags(2);
        entityBuilder.property("notes", 9).id(10, 6536383192000587655L);
        entityBuilder.property("collectedId", 9).id(11, 6399809469882501395L).flags(2080).indexId(139, 7571076719612656888L);
        entityBuilder.property("recentlyCreated", 1).id(12, 3963192583990438029L);
        entityBuilder.property("recentlyCreatedUri", 9).id(13, 8234560870062166916L);
        // Relation id property for the "visit" link, property 14 and the highest id. Flags 1544
        // keep children with visit id 0 out of index 140, and the value index lets all children of
        // one PregnancyVisit be found.
        entityBuilder.property("visitId", "PregnancyVisit", "visit", 11).id(14, 6277006418273172840L).flags(1544).indexId(140, 7833866705014035705L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Region, entity id 7, properties 1 to 17. code and collectedId are unique. parent,
     * headCode and modules are hashed, so child regions can be found by an equality query on
     * parent. highestLocationNumber is a Long with flag 2. The reserved, worker and deleted number
     * lists are plain String columns.
     */
    private static void buildEntityRegion(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Region");
        entityBuilder.id(7, 4964342909160099197L).lastPropertyId(17, 5842307568648845566L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 9030492804922267604L).flags(1);
        entityBuilder.property("code", 9).id(2, 7442034498699968115L).flags(2080).indexId(8, 5435002057819935149L);
        entityBuilder.property("name", 9).id(3, 4073872029947523046L);
        entityBuilder.property("level", 9).id(4, 8058026287675801600L);
        entityBuilder.property("parent", 9).id(5, 4087951409061958211L).flags(2048).indexId(119, 6166112738570321806L);
        entityBuilder.property("headCode", 9).id(12, 6835728241426886724L).flags(2048).indexId(120, 6922925831455684932L);
        entityBuilder.property("headName", 9).id(13, 6604604325656821812L);
        entityBuilder.property("highestLocationNumber", 6).id(14, 3898655607963540097L).flags(2);
        entityBuilder.property("reservedLocationNumbers", 9).id(15, 3725197127064672944L);
        entityBuilder.property("workerLocationNumbers", 9).id(16, 6487363186032282600L);
        entityBuilder.property("deletedLocationsUnsent", 9).id(17, 5842307568648845566L);
        entityBuilder.property("collectedId", 9).id(9, 1830561966993148167L).flags(2080).indexId(112, 8524751376140357902L);
        entityBuilder.property("recentlyCreated", 1).id(10, 1929053924036668962L);
        entityBuilder.property("recentlyCreatedUri", 9).id(11, 8237342152894299626L);
        entityBuilder.property("shareable", 1).id(7, 1416210506592351527L);
        entityBuilder.property("preRegistration", 1).id(8, 3235403756955365855L);
        entityBuilder.property("modules", 9).id(6, 3059116414472503778L).flags(2050).indexId(72, 33360039710303458L);
        entityBuilder.entityDone();
    }

    /**
     * Declares RegionHeadRelationship, entity id 32, properties 1 to 12. regionCode and headCode
     * are hashed. startDate and endDate have value indexes for range conditions. collectedId is
     * unique.
     */
    private static void buildEntityRegionHeadRelationship(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("RegionHeadRelationship");
        entityBuilder.id(32, 8172509885783218958L).lastPropertyId(12, 3990791529372727564L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 6612474222745759252L).flags(1);
        entityBuilder.property("regionCode", 9).id(2, 1538184311993249981L).flags(2048).indexId(121, 1452131306149444242L);
        entityBuilder.property("headCode", 9).id(3, 8979814737779475938L).flags(2048).indexId(122, 4407819059664958881L);
        // oldHeadId gets a value index (126), but oldHeadRelationshipId, property 12 and the
        // highest id, has none, so queries on the latter read every row.
        entityBuilder.property("oldHeadId", 6).id(11, 2766892243747730797L).flags(8).indexId(126, 7340697895653967815L);
        entityBuilder.property("oldHeadRelationshipId", 6).id(12, 3990791529372727564L);
        entityBuilder.property("startType", 9).id(4, 234392390023971279L).flags(2050).indexId(123, 5813562245844894101L);
        entityBuilder.property("startDate", 10).id(5, 6445062418424997885L).flags(8).indexId(156, 3682103273779724072L);
        entityBuilder.property("endType", 9).id(6, 6841738748257177750L).flags(2050).indexId(124, 4014361437333112880L);
        entityBuilder.property("endDate", 10).id(7, 5434445250652104351L).flags(8).indexId(157, 4974398428944713595L);
        entityBuilder.property("collectedId", 9).id(8, 7535252270175687376L).flags(2080).indexId(125, 4822792107585433919L);
        entityBuilder.property("recentlyCreated", 1).id(9, 3243292934209346776L);
        entityBuilder.property("recentlyCreatedUri", 9).id(10, 1488441766678799263L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Residency, entity id 17, with seven properties and no collectedId or
     * recentlyCreated columns, unlike most entities here. householdCode and memberCode are hashed
     * without uniqueness. startType and endType are hashed with flag 2050. startDate and endDate
     * have value indexes 158 and 159.
     */
    private static void buildEntityResidency(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Residency");
        entityBuilder.id(17, 5573157632142030796L).lastPropertyId(7, 8854050135234436725L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1140004769906345929L).flags(1);
        entityBuilder.property("householdCode", 9).id(2, 5514409061629274705L).flags(2048).indexId(44, 177095110588614214L);
        entityBuilder.property("memberCode", 9).id(3, 7814747777586446505L).flags(2048).indexId(45, 8474219858113216193L);
        entityBuilder.property("startType", 9).id(4, 9143601138898098413L).flags(2050).indexId(64, 7101481828186371829L);
        entityBuilder.property("startDate", 10).id(5, 4104858459748526237L).flags(8).indexId(158, 3039416180780096227L);
        entityBuilder.property("endType", 9).id(6, 5248374862052296796L).flags(2050).indexId(65, 5840976185508102478L);
        entityBuilder.property("endDate", 10).id(7, 8854050135234436725L).flags(8).indexId(159, 3484290502453787188L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Round, entity id 24, with five properties. Only roundNumber is indexed. startDate
     * and endDate have no index, so finding the round that contains a date reads every round.
     */
    private static void buildEntityRound(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Round");
        entityBuilder.id(24, 2322818229263179311L).lastPropertyId(5, 3081883476370781787L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1806258869656525540L).flags(1);
        // Flags 40 = 32 + 8: UNIQUE with a value index on an Int. A second Round with an equal
        // roundNumber fails on put, and range queries over round numbers use index 70.
        entityBuilder.property("roundNumber", 5).id(2, 8432114087396125203L).flags(40).indexId(70, 67084700946354295L);
        entityBuilder.property("startDate", 10).id(3, 7411712708185058930L);
        entityBuilder.property("endDate", 10).id(4, 2909409143794740887L);
        entityBuilder.property("description", 9).id(5, 3081883476370781787L);
        entityBuilder.entityDone();
    }

    /**
     * Declares SavedEntityState, entity id 27, whose property ids span 1 to 6 with 2 unused.
     * Nothing besides the id is indexed, so lookups by collectedId or objectKey read every row.
     * collectedId is a Long (type 6) here, not a String as in most other entities.
     */
    private static void buildEntitySavedEntityState(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SavedEntityState");
        entityBuilder.id(27, 3552757355833103195L).lastPropertyId(6, 6458897812592136545L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 6308454313760809871L).flags(1);
        entityBuilder.property("formEntity", 9).id(6, 6458897812592136545L).flags(2);
        entityBuilder.property("collectedId", 6).id(3, 4842291533003925010L);
        entityBuilder.property("objectKey", 9).id(4, 4765199101587545136L);
        // objectGsonValue is an unindexed String column; ObjectBox stores whatever text is put
        // there and does not parse it.
        entityBuilder.property("objectGsonValue", 9).id(5, 8010684090760696059L);
        entityBuilder.entityDone();
    }

    /**
     * Declares SyncReport, entity id 2, with five properties. status is an Int with flag 2, and
     * description is unindexed text.
     */
    private static void buildEntitySyncReport(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("SyncReport");
        entityBuilder.id(2, 2700060843680074032L).lastPropertyId(5, 3252109160459234355L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 3370031910134511935L).flags(1);
        // Flags 42 = 32 + 8 + 2: unique, value-indexed and non-primitive. Each reportId can appear
        // once, and a second put with the same reportId fails.
        entityBuilder.property("reportId", 5).id(2, 682655019989452961L).flags(42).indexId(2, 4164162751688505500L);
        entityBuilder.property("date", 10).id(3, 2769361473299522230L);
        entityBuilder.property("status", 5).id(4, 7869309583654207735L).flags(2);
        entityBuilder.property("description", 9).id(5, 3252109160459234355L);
        entityBuilder.entityDone();
    }

    /**
     * Declares TestCollectedData, entity id 46, properties 1 to 14 in order. uuid is unique (index
     * 190). username is hashed (191) without uniqueness, so one user can have many rows. formId,
     * memberCode and status have no index, so queries on them read every row.
     */
    private static void buildEntityTestCollectedData(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("TestCollectedData");
        entityBuilder.id(46, 4524148536328828528L).lastPropertyId(14, 2473597238293779035L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 7443402479435443771L).flags(1);
        entityBuilder.property("uuid", 9).id(2, 2711366548927086500L).flags(2080).indexId(190, 8311606738506699227L);
        entityBuilder.property("username", 9).id(3, 3507499817374707918L).flags(2048).indexId(191, 6738842696742020838L);
        entityBuilder.property("formId", 9).id(4, 8159675840649901486L);
        entityBuilder.property("formVersion", 9).id(5, 8061227695899654223L);
        entityBuilder.property("formName", 9).id(6, 4264072519482780340L);
        entityBuilder.property("memberCode", 9).id(7, 446872028197832427L);
        entityBuilder.property("householdCode", 9).id(8, 2483014173187422087L);
        entityBuilder.property("status", 9).id(9, 8395093584929025569L);
        entityBuilder.property("formFilename", 9).id(10, 682811251882546165L);
        entityBuilder.property("createdDate", 10).id(11, 672716325216959700L);
        entityBuilder.property("completedDate", 10).id(12, 2174025271189858984L);
        entityBuilder.property("sentDate", 10).id(13, 5408462747124435190L);
        entityBuilder.property("sendError", 9).id(14, 2473597238293779035L);
        entityBuilder.entityDone();
    }

    /**
     * Declares TestFormDefinition, entity id 47, properties 1 to 10 in order. Its entity id and
     * uid are the pair given to lastEntityId, and its username index 192 is the pair given to
     * lastIndexId. Adding an entity or an index elsewhere therefore also means moving those
     * markers past these values.
     */
    private static void buildEntityTestFormDefinition(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("TestFormDefinition");
        entityBuilder.id(47, 167032926107482423L).lastPropertyId(10, 2888800727558216161L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 5729883590164577575L).flags(1);
        entityBuilder.property("username", 9).id(2, 9011752689488412350L).flags(2048).indexId(192, 7627575004346711884L);
        entityBuilder.property("formId", 9).id(3, 1833745445144947748L);
        entityBuilder.property("formVersion", 9).id(4, 7320185727348062048L);
        entityBuilder.property("formName", 9).id(5, 3024067356472798105L);
        entityBuilder.property("checksum", 9).id(6, 4922399336705648992L);
        entityBuilder.property("formMap", 9).id(7, 9039374327558102528L);
        entityBuilder.property("filePath", 9).id(8, 2570935972509344762L);
        entityBuilder.property("fileChecksum", 9).id(9, 6647021781837283550L);
        entityBuilder.property("downloadedDate", 10).id(10, 2888800727558216161L);
        entityBuilder.entityDone();
    }

    /**
     * Declares TrackingList, entity id 9, whose property ids span 1 to 8 with 6 unused. modules,
     * property 8, is the only indexed column and the id lastPropertyId repeats. code has no index
     * here, unlike most code columns. completionRate is a Double with flag 2.
     */
    private static void buildEntityTrackingList(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("TrackingList");
        entityBuilder.id(9, 2457694682097256271L).lastPropertyId(8, 7009157992245032545L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 6981237269715784645L).flags(1);
        entityBuilder.property("code", 9).id(2, 5890923584892061786L);
        entityBuilder.property("name", 9).id(3, 2804659782309292156L);
        entityBuilder.property("title", 9).id(4, 5459788302557525340L);
        entityBuilder.property("details", 9).id(5, 6080905055259757686L);
        entityBuilder.property("modules", 9).id(8, 7009157992245032545L).flags(2050).indexId(71, 1229646919131514531L);
        entityBuilder.property("completionRate", 8).id(7, 1924866507771471648L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares TrackingSubjectList, entity id 10, whose property ids span 1 to 12 with 9 unused.
     * trackingId has a value index (11). forms, subjectCode and subjectForms are hashed. listId is
     * an unindexed Int, so grouping rows by listId reads every row.
     */
    private static void buildEntityTrackingSubjectList(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("TrackingSubjectList");
        entityBuilder.id(10, 2873149277005959271L).lastPropertyId(12, 92995602903210738L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 4656097177077572723L).flags(1);
        entityBuilder.property("listId", 5).id(2, 5725100781648148031L);
        entityBuilder.property("trackingId", 6).id(3, 1326838877413323265L).flags(8).indexId(11, 6045550207819154134L);
        entityBuilder.property("title", 9).id(4, 4295709092647014232L);
        // forms and subjectForms are hashed Strings, so only an exact match of the whole stored
        // text uses the index; a query for one form name inside a longer value cannot use it.
        entityBuilder.property("forms", 9).id(5, 8574638977652897242L).flags(2048).indexId(12, 5276450739543044974L);
        entityBuilder.property("subjectCode", 9).id(6, 8189547976486637562L).flags(2048).indexId(13, 1462258028082496224L);
        entityBuilder.property("subjectType", 9).id(7, 36427613866064395L);
        entityBuilder.property("subjectForms", 9).id(8, 5680855217677535069L).flags(2048).indexId(14, 5431873462126234185L);
        entityBuilder.property("subjectVisitCode", 9).id(11, 5379276502975764601L);
        entityBuilder.property("subjectVisitUuid", 9).id(12, 92995602903210738L);
        entityBuilder.property("completionRate", 8).id(10, 6293785398273052682L).flags(2);
        entityBuilder.entityDone();
    }

    /**
     * Declares User, entity id 6, properties 1 to 13 in order. code and username are each unique,
     * so no two User rows can share either one. modules is hashed. selectedModules and
     * assignedAreas carry flag 2 without an index.
     */
    private static void buildEntityUser(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("User");
        entityBuilder.id(6, 8750397277515397430L).lastPropertyId(13, 5868923282529896456L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 2030985280513938208L).flags(1);
        entityBuilder.property("code", 9).id(2, 6246784493916534063L).flags(2080).indexId(6, 6607356788088035166L);
        entityBuilder.property("firstName", 9).id(3, 4894999895052969151L);
        entityBuilder.property("lastName", 9).id(4, 3811055862836026670L);
        entityBuilder.property("fullName", 9).id(5, 5045315816353877054L);
        entityBuilder.property("username", 9).id(6, 758341629562018331L).flags(2080).indexId(7, 4599075893982475682L);
        entityBuilder.property("password", 9).id(7, 1716839470515190485L);
        entityBuilder.property("email", 9).id(8, 8180525644019094978L);
        entityBuilder.property("modules", 9).id(9, 151673152352354580L).flags(2050).indexId(74, 2235763448950078280L);
        entityBuilder.property("selectedModules", 9).id(10, 3717786029310005530L).flags(2);
        entityBuilder.property("selectedModulesText", 9).id(11, 8495148880199970370L);
        entityBuilder.property("assignedAreas", 9).id(12, 4668487238932606932L).flags(2);
        entityBuilder.property("canSyncDownloads", 1).id(13, 5868923282529896456L);
        entityBuilder.entityDone();
    }

    /**
     * Declares Visit, entity id 19, whose 45 properties use every id from 1 to 45. code and
     * collectedId are unique. prefixCode, householdCode and respondentCode are hashed without
     * uniqueness. Nearly all questionnaire answers carry flag 2, so they can be null when
     * unanswered.
     */
    private static void buildEntityVisit(ModelBuilder modelBuilder) {
        ModelBuilder.EntityBuilder entityBuilder = modelBuilder.entity("Visit");
        entityBuilder.id(19, 1493713431233179094L).lastPropertyId(45, 5557585192766033902L);
        entityBuilder.flags(1);
        entityBuilder.property("id", 6).id(1, 1678687460050766890L).flags(1);
        entityBuilder.property("prefixCode", 9).id(25, 731618077389395027L).flags(2048).indexId(117, 1957063151361708542L);
        // A unique hash on code means one Visit row per code; putting a new visit with an existing
        // code fails instead of adding a second row.
        entityBuilder.property("code", 9).id(2, 7318364005764041557L).flags(2080).indexId(48, 5390450725652165355L);
        entityBuilder.property("householdCode", 9).id(3, 2424826035613407175L).flags(2048).indexId(49, 4001950629493967488L);
        entityBuilder.property("visitDate", 10).id(4, 8750563495750668939L);
        entityBuilder.property("visitReason", 9).id(17, 1414080770107299985L).flags(2);
        entityBuilder.property("otherReason", 9).id(26, 5590768382658963654L);
        entityBuilder.property("visitPossible", 1).id(20, 8389582427910958762L).flags(2);
        entityBuilder.property("visitNotPossibleReason", 9).id(21, 2755911592188724205L).flags(2);
        entityBuilder.property("otherReasonnot", 9).id(27, 3459760775263751324L);
        entityBuilder.property("firstAttemptDate", 10).id(29, 2979264955719017443L);
        entityBuilder.property("firstAttemptReason", 9).id(30, 135066736058684224L).flags(2);
        entityBuilder.property("firstAttemptReasonOther", 9).id(31, 4728126065509994702L);
        entityBuilder.property("visitLocation", 9).id(5, 5709130827152541983L).flags(2);
        entityBuilder.property("visitLocationOther", 9).id(6, 411442205052561267L);
        entityBuilder.property("roundNumber", 5).id(7, 320448392978694511L).flags(2);
        entityBuilder.property("residentInhh", 1).id(22, 5988381992129111353L).flags(2);
        entityBuilder.property("respondentRelation", 9).id(23, 7283696725128322431L);
        entityBuilder.property("respondentCode", 9).id(8, 8730069946652983176L).flags(2048).indexId(50, 4465885675140570739L);
        entityBuilder.property("nameRespondent", 9).id(24, 4848364250644436439L);
        entityBuilder.property("needInterpreter", 1).id(9, 8656367356956767014L).flags(2);
        entityBuilder.property("nameInterpreter", 9).id(10, 1137971815956565534L);
        entityBuilder.property("gpsAccuracy", 8).id(11, 260965198189010674L).flags(2);
        entityBuilder.property("gpsAltitude", 8).id(12, 706431753693703619L).flags(2);
        entityBuilder.property("gpsLatitude", 8).id(13, 3908412261189086649L).flags(2);
        entityBuilder.property("gpsLongitude", 8).id(14, 227076107964842635L).flags(2);
        entityBuilder.property("gpsDistance", 8).id(44, 8334741332772730140L).flags(2);
        entityBuilder.property("gpsDistanceReason", 9).id(45, 5557585192766033902L);
        // Each event appears as a Bool paired with an Int count (eventDeath with eventDeathCount,
        // and so on through eventIllness). ObjectBox stores both independently and does not keep a
        // count in step with its flag.
        entityBuilder.property("eventDeath", 1).id(32, 1781586745076802479L).flags(2);
        entityBuilder.property("eventDeathCount", 5).id(33, 4526500735243397321L).flags(2);
        entityBuilder.property("eventPregnancyOutcome", 1).id(34, 1107913130055091981L).flags(2);
        entityBuilder.property("eventPregnancyOutcomeCount", 5).id(35, 771015284736282573L).flags(2);
        entityBuilder.property("eventPregnancyObservation", 1).id(36, 3598585342405970290L).flags(2);
        entityBuilder.property("eventPregnancyObservationCount", 5).id(37, 4020345262607748149L).flags(2);
        entityBuilder.property("eventMovedIn", 1).id(38, 5192627619221850141L).flags(2);
        entityBuilder.property("eventMovedInCount", 5).id(39, 6859965488063005816L).flags(2);
        entityBuilder.property("eventMovedOut", 1).id(40, 1378147141163987109L).flags(2);
        entityBuilder.property("eventMovedOutCount", 5).id(41, 4140364870528612461L).flags(2);
        entityBuilder.property("eventIllness", 1).id(42, 7110989131992429005L).flags(2);
        entityBuilder.property("eventIllnessCount", 5).id(43, 5961966224197077518L).flags(2);
        entityBuilder.property("nonVisitedMembers", 9).id(19, 6837984206923714506L).flags(2);
        entityBuilder.property("collectedId", 9).id(18, 7424686783516794243L).flags(2080).indexId(94, 4134862433521015725L);
        entityBuilder.property("recentlyCreated", 1).id(15, 366464252479662546L);
        // finished is property 28, declared between recentlyCreated (15) and recentlyCreatedUri
        // (16); declaration order has no effect on the stored ids.
        entityBuilder.property("finished", 1).id(28, 2531028592889781114L);
        entityBuilder.property("recentlyCreatedUri", 9).id(16, 2857681674868826674L);
        entityBuilder.entityDone();
    }

}
