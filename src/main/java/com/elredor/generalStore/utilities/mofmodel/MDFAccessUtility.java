package com.elredor.generalStore.utilities.mofmodel;

import vellavex.mdf.IMDFModelAccess;
import vellavex.mdf.IMDFRelationInfo;
import vellavex.mdf.IModelAccessSupportKnowledge;
import vellavex.mdf.bridge.IMDFModelBridge;
import vellavex.utilities.concurrent.ICallable;

import com.elredor.generalStore.model.ICheckoutable;
import com.elredor.generalStore.model.IPersistable;

import java.util.EnumSet;

import ru.jallezo.mdf.ext.MDFClass;
import ru.jallezo.mdf.ext.MDFObject;
import ru.jallezo.mdf.ext.MDFOutermostPackage;
import ru.jallezo.mdf.impl.IAuthorityRepositoryService;
import ru.jallezo.mdf.impl.MDFOutermostPackageImpl;
import ru.jallezo.mdf.impl.MDFRelationInfo;

public class MDFAccessUtility 
{
	/**
	 * Bloqueios a serem emitidos em um <tt>relacionamento</tt> <tt>MDF</tt>.
	 * 
	 */
	public static enum Lock
	{
		/**
		 * Objeto origem deve ser bloqueado.
		 */
		SOURCE,

		/**
		 * Objeto destino deve ser bloqueado.
		 */
		TARGET,

		/**
		 * Objeto origem deve ser fixado por meio de um bloqueio de leitura.
		 */
		SOURCE_SHARED,

		/**
		 * Objeto destino deve ser fixado por meio de um bloqueio de leitura.
		 */
		TARGET_SHARED;

		private Lock()
		{
		}
	}

	/**
	 * Determina os bloqueios necessários com base em declarações em um <em>descritor de relacionamento</em> .
	 *
	 * @param toTargetMultiple verdadeiro se o lado de destino é múltiplo
	 * @param toTargetIsSingle verdadeiro se o lado de destino é simples
	 * @param toTargetIsOrdered verdadeiro se o lado de destino é múltiplo e ordenado
	 * @param toTargetIsTypeOf verdadeiro se o lado de destino é <tt>TypeOf</tt>
	 * @param toTargetIsComposite verdadeiro se o lado de destino é composto
	 * @param toTargetRequiresSharedLock verdadeiro se o lado de destino exige um bloqueio compartilhado
	 * @param toSourceMultiple verdadeiro se o lado de origem é múltiplo
	 * @param toSourceIsSingle verdadeiro se o lado de origem é simples
	 * @param toSourceIsOrdered verdadeiro se o lado de origem é múltiplo e ordenado
	 * @param toSourceIsTypeOf verdadeiro se o lado de origem é <tt>TypeOf</tt>
	 * @param toSourceIsComposite verdadeiro se o lado de origem é composto
	 * @param toSourceRequiresSharedLock verdadeiro se o lado de origem exige um bloqueio compartilhado
	 * @param sourceIsCheckedOut verdadeiro se o objeto de origem está em <em>checkout</em>
	 * @param targetIsCheckedOut verdadeiro se o objeto de destino está em <em>checkout</em>
	 * @param sourceHasComplexType verdadeiro se o objeto de origem tem um tipo complexo
	 * @param targetHasComplexType verdadeiro se o objeto de destino tem um tipo complexo
	 * @param ignoreSourceLock verdadeiro se os bloqueios da origem devem ser ignorados
	 * @param ignoreTargetLock verdadeiro se os bloqueios do destino devem ser ignorados
	 * @param sourceIsOrdered verdadeiro se a ordem do lado de origem é relevante
	 * @param targetIsOrdered verdadeiro se a ordem do lado de destino é relevante
	 * @param ignoreOnClientCommit verdadeiro se o relacionamento deve ser ignorado durante o commit do cliente
	 * @param sourceHasUpperBound verdadeiro se o lado de origem tem limite superior
	 * @param targetHasUpperBound verdadeiro se o lado de destino tem limite superior
	 *
	 * @return conjunto dos bloqueios à serem emitidos
	 */
	private static EnumSet<Lock> resolveLocks(boolean toTargetMultiple, boolean toTargetIsSingle, boolean toTargetIsOrdered, boolean toTargetIsTypeOf, boolean toTargetIsComposite, boolean toTargetRequiresSharedLock, boolean toSourceMultiple, boolean toSourceIsSingle, boolean toSourceIsOrdered, boolean toSourceIsTypeOf, boolean toSourceIsComposite, boolean toSourceRequiresSharedLock, boolean sourceIsCheckedOut, boolean targetIsCheckedOut, boolean sourceHasComplexType, boolean targetHasComplexType, boolean ignoreSourceLock, boolean ignoreTargetLock, boolean sourceIsOrdered, boolean targetIsOrdered, boolean ignoreOnClientCommit, boolean sourceHasUpperBound, boolean targetHasUpperBound)
	{
		// Both ends start locked; each later step only narrows or widens this default, and the
		// order of the steps matters because later ones override earlier ones.
		EnumSet<Lock> locks = EnumSet.of(Lock.SOURCE, Lock.TARGET);
		
		// When the source side is multiple and the target side is single or ordered, only the
		// source is locked; the else-if means the symmetric rule is checked only when this one did
		// not apply.
		if ((toSourceMultiple && toTargetIsOrdered) || (toSourceMultiple && toTargetIsSingle)) {
			locks.remove(Lock.TARGET);
		}
		else if ((toTargetMultiple && toSourceIsOrdered) || (toTargetMultiple && toSourceIsSingle)) {
			locks.remove(Lock.SOURCE);
		}

		// A TypeOf end is only pinned with a shared lock, unless that object is checked out and
		// has a complex type, in which case it gets an exclusive lock.
		if (toSourceIsTypeOf) {
			if (sourceIsCheckedOut && sourceHasComplexType)
				locks.add(Lock.SOURCE);
			else {
				locks.remove(Lock.SOURCE);
				locks.add(Lock.SOURCE_SHARED);
			}
		}
		else if (toTargetIsTypeOf) {
			if (targetIsCheckedOut && targetHasComplexType)
				locks.add(Lock.TARGET);
			else {
				locks.remove(Lock.TARGET);
				locks.add(Lock.TARGET_SHARED);
			}
		}

		// A composite end keeps its exclusive lock if the other side is single; if the other side
		// is multiple and order relevant, the lock moves wholly to this end; otherwise it is
		// downgraded to shared.
		if (toSourceIsComposite) {
			if (!toTargetMultiple)
				locks.add(Lock.SOURCE);
			else if (targetIsOrdered) {
				locks.add(Lock.SOURCE);
				locks.remove(Lock.TARGET);
			}
			else {
				locks.remove(Lock.SOURCE);
				locks.add(Lock.SOURCE_SHARED);
			}
		}
		else if (toTargetIsComposite) {
			if (!toSourceMultiple)
				locks.add(Lock.TARGET);
			else if (sourceIsOrdered) {
				locks.add(Lock.TARGET);
				locks.remove(Lock.SOURCE);
			}
			else {
				locks.remove(Lock.TARGET);
				locks.add(Lock.TARGET_SHARED);
			}
		}
		// When the shared-lock tag is enabled it overrides everything above: both exclusive locks
		// are dropped and only a shared lock remains. If both ends ask for it, both shared locks
		// end up in the set.
		if (MDFObjectUtil.isRequiresSharedLockTagEnabled()) {
			if (toSourceRequiresSharedLock) {
				locks.remove(Lock.TARGET);
				locks.remove(Lock.SOURCE);
				locks.add(Lock.SOURCE_SHARED);
			}

			if (toTargetRequiresSharedLock) {
				locks.remove(Lock.SOURCE);
				locks.remove(Lock.TARGET);
				locks.add(Lock.TARGET_SHARED);
			}
		}

		// Bloqueios que podem ser ignorados
		if (ignoreSourceLock) {
			locks.remove(Lock.SOURCE);
			locks.remove(Lock.SOURCE_SHARED);
		}
		if (ignoreTargetLock) {
			locks.remove(Lock.TARGET);
			locks.remove(Lock.TARGET_SHARED);
		}
		// A relation ignored on client commit drops every lock, but the upper-bound rules below
		// run afterwards and can add exclusive locks back.
		if (ignoreOnClientCommit) {
			locks.remove(Lock.TARGET);
			locks.remove(Lock.TARGET_SHARED);
			locks.remove(Lock.SOURCE);
			locks.remove(Lock.SOURCE_SHARED);
		}
		// An upper bound on one side forces an exclusive lock on the opposite object, even when
		// the ignore flags above removed it. For example, ignoreOnClientCommit together with
		// sourceHasUpperBound still returns {TARGET}.
		if (sourceHasUpperBound) {
			locks.add(Lock.TARGET);
			locks.remove(Lock.TARGET_SHARED);			
		}
		if (targetHasUpperBound) {
			locks.add(Lock.SOURCE);
			locks.remove(Lock.SOURCE_SHARED);			
		}

		return locks;
	}

	/**
	 * Determina bloqueios que precisam ser feitos ao ajustar um dos lados do relacionamento. A <tt>bridge</tt>
	 * pode ser null; nesse caso, a informação do relacionamento é obtida apenas da classe do objeto.
	 *
	 * @param metaModelBridge <em>model bridge</em> ou null
	 * @param source        o objeto no qual o relacionamento está sendo adicionado
	 * @param relation       o lado do relacionamento que está sendo ajustado
	 *
	 * @return conjunto dos bloqueios à serem emitidos
	 */
	public static EnumSet<Lock> getLocksByBridge(IMDFModelBridge<?, ?, ?> metaModelBridge, ICheckoutable source, String relation) 
	{
		// Passes a null target, so the target-dependent flags (checked out, complex type) are
		// false.
		return getLocksByName(metaModelBridge, source, null, relation);
	}

	/**
	 * Determina bloqueios que precisam ser feitos ao ajustar um dos lados do relacionamento, sem <em>model bridge</em>.
	 *
	 * @param source        o objeto no qual o relacionamento está sendo adicionado
	 * @param relation       o lado do relacionamento que está sendo ajustado
	 *
	 * @return conjunto dos bloqueios à serem emitidos
	 */
	public static EnumSet<Lock> getLocksForObject(ICheckoutable source, String relation) 
	{
		// Same as getLocksByBridge, but without a bridge: if the object's class has no relation
		// info, this throws.
		return getLocksByRelationName(source, null, relation);
	}

	/**
	 * Delegates to {@link #getLocksForRemoval(ICheckoutable, ICheckoutable, IMDFRelationInfo, boolean)}
	 * com o parâmetro <tt>isForRelationRemoval</tt> definido como <tt> false</tt>.
	 *
	 * @param source        o objeto no lado da origem do <tt>relacionamento</tt>
	 * @param target       o objeto no lado de destino do <tt>relacionamento</tt>
	 * @param relation    o descritor do relacionamento
	 *
	 * @return           conjunto dos bloqueios à serem emitidos
	 */
	public static EnumSet<Lock> getLocksForRelation(ICheckoutable source, ICheckoutable target, IMDFRelationInfo relation) 
	{
		return getLocksForRemoval(source, target, relation, false);
	}

	/**
	 * Determina bloqueios que precisam ser feitos para um relacionamento. Na remoção de um relacionamento, o
	 * bloqueio de um lado é ignorado se o outro lado estiver agendado para remoção e o objeto desse lado não
	 * puder ser lido.
	 *
	 * @param source o objeto no lado da origem do <tt>relacionamento</tt>
	 * @param target o objeto no destino do <tt>relacionamento</tt>
	 * @param relation o lado do <tt>relacionamento</tt> a ser verificado
	 * @param isForRelationRemoval deve ser verdadeiro se este for um processo de remoção do
	 * <tt>relacionamento</tt>
	 *
	 * @return o conjunto dos bloqueios à serem emitidos
	 */
	public static EnumSet<Lock> getLocksForRemoval(	ICheckoutable source, ICheckoutable target, IMDFRelationInfo relation, boolean isForRelationRemoval)
	{
		// Each call checks whether the other object is scheduled for removal and this one is
		// unreadable; the result only matters when isForRelationRemoval is true.
		boolean sourceUnreadable = isScheduledRemovalUnreadable(source, target);
		boolean targetUnreadable = isScheduledRemovalUnreadable(target, source);
		boolean toTargetMultiple = relation.isToTargetMultiple();		
		// Single is always derived as the negation of multiple, and ordered only counts when the
		// side is multiple.
		boolean toTargetIsSingle = !toTargetMultiple;
		boolean toTargetIsOrdered = toTargetMultiple && relation.isToTargetIsOrdered();
		boolean toTargetIsTypeOf = relation.isToTargetIsTypeOf();
		boolean toTargetIsComposite = relation.isToTargetIsComposite();
		boolean toTargetRequiresSharedLock = relation.isToTargetRequiresSharedLock();
		boolean toSourceMultiple = relation.isToSourceMultiple();
		boolean toSourceIsSingle = !toSourceMultiple;
		boolean toSourceIsOrdered = toSourceMultiple && relation.isToSourceIsOrdered();
		boolean toSourceIsTypeOf = relation.isToSourceIsTypeOf();
		boolean toSourceIsComposite = relation.isToSourceIsComposite();
		boolean toSourceRequiresSharedLock = relation.isToSourceRequiresSharedLock();
		boolean sourceIsCheckedOut = source.isCheckedout();
		// The target may be null; the target-dependent flags then become false, so a TypeOf target
		// side gets only a shared lock.
		boolean targetIsCheckedOut = (target != null) && target.isCheckedout();
		boolean sourceHasComplexType = toSourceIsTypeOf && relation.isToSourceComplexType();
		boolean targetHasComplexType = toTargetIsTypeOf && (target != null) && relation.isToTargetComplexType();
		boolean ignoreSourceLock = isForRelationRemoval && (relation.isToSourceIgnoreLockForRemove() || sourceUnreadable);
		boolean ignoreTargetLock = isForRelationRemoval && (relation.isToTargetIgnoreLockForRemove() || targetUnreadable);
		boolean sourceIsOrdered = relation.isToSourceOrderRelevant();
		boolean targetIsOrdered = relation.isToTargetOrderRelevant();
		boolean sourceHasUpperBound = relation.isToSourceHasUpperBound(); 
		boolean targetHasUpperBound = relation.isToTargetHasUpperBound();

		return resolveLocks(
				toTargetMultiple, toTargetIsSingle, toTargetIsOrdered, toTargetIsTypeOf, toTargetIsComposite, toTargetRequiresSharedLock, 
				toSourceMultiple, toSourceIsSingle, toSourceIsOrdered, toSourceIsTypeOf, toSourceIsComposite, toSourceRequiresSharedLock, 
				sourceIsCheckedOut, targetIsCheckedOut, sourceHasComplexType, targetHasComplexType, 
				ignoreSourceLock, ignoreTargetLock, sourceIsOrdered, targetIsOrdered, 
				relation.isIgnoreOnClientCommit(), sourceHasUpperBound, targetHasUpperBound
			);
	}

	/**
	 * Verifica se o segundo objeto está agendado para remoção e o primeiro objeto não pode ser lido pelo usuário.
	 *
	 * @param target the <tt>ICheckoutable</tt> cujo acesso de leitura é verificado
	 * @param source the <tt>ICheckoutable</tt> cujo agendamento para remoção é verificado
	 *
	 * @return <tt>boolean</tt>
	 */
	private static boolean isScheduledRemovalUnreadable(ICheckoutable target, ICheckoutable source) 
	{
		boolean targetScheduledForRemove = false;

		// Objects that are not IPersistable are never treated as scheduled for removal, so this
		// returns false.
		if (source instanceof IPersistable)
			targetScheduledForRemove = ((IPersistable)source).isScheduledForRemove();

		// The read-access check runs only when the other object is scheduled for removal, which
		// avoids the authority call otherwise.
		if (!targetScheduledForRemove)
			return false;
		
		boolean sourceUnreadable = false;

		// Non-MDFObject values are treated as readable.
		if (target instanceof MDFObject)
			sourceUnreadable = lacksReadAccess((MDFObject)target);

		return sourceUnreadable;
	}

	/**
	 * Determina bloqueios que precisam ser feitos ao ajustar um dos lados do relacionamento. A informação do
	 * relacionamento é obtida da classe do objeto ou, se não houver, por meio da <em>model bridge</em>, que
	 * pode ser nula.
	 *
	 * @param metaModelBridge <em>model bridge</em> ou null
	 * @param source          o objeto onde o relacionamento está sendo adicionado
	 * @param target          o objeto no outro lado do relacionamento, ou null
	 * @param relation         o lado do relacionamento que está sendo ajustado
	 *
	 * @return <tt>EnumSet</tt> dos bloqueios à emitir
	 *
	 * @throws RuntimeException em caso de nenhuma informação do relacionamento ser encontrada
	 */
	public static EnumSet<Lock> getLocksByName(IMDFModelBridge<?, ?, ?> metaModelBridge, ICheckoutable source, ICheckoutable target, String relation) 
	{
		if (source instanceof MDFObject)
		{
			// The class lookup uses the shortened relation name, while the bridge lookup below
			// uses the full name.
			MDFRelationInfo info = ((MDFObject)source).mdfGetClass().mdfGetRelationInfo(MDFObjectUtil.shortenName(relation));

			if (info != null)
				return getLocksForRelation(source, target, info);
		}

		// The bridge is a fallback tried only when the object's own class yields no relation info.
		if (metaModelBridge != null)
		{
			String objectClass = source.getObjectClass();
			@SuppressWarnings("rawtypes")
			Class<MDFObject> sourceClass = (Class)metaModelBridge.getGenericExtend().getXMIReader().getClass4LocalName(objectClass);
			MDFRelationInfo info = metaModelBridge.getGenericExtend().getMetaObjectProxyFromInterface(sourceClass.asSubclass(MDFObject.class)).mdfGetRelationInfo(relation);

			if (info != null)
				return getLocksForRelation(source, target, info);
		}

		// Reached when the object's class has no relation info and the bridge is null or also has
		// none.
		throw new RuntimeException("MDFRelationInfo is not supported by this metamodel!");
	}

	/**
	 * Determina bloqueios que precisam ser feitos ao ajustar um dos lados do relacionamento, sem
	 * <em>model bridge</em>.
	 *
	 * @param source        o objeto onde o relacionamento está sendo adicionado
	 * @param target        o objeto no outro lado do relacionamento, ou null
	 * @param relation       o lado do relacionamento que está sendo ajustado
	 *
	 * @return <tt>EnumSet</tt> dos bloqueios à emitir
	 *
	 * @throws RuntimeException em caso de nenhuma informação do relacionamento ser encontrada
	 */
	public static EnumSet<Lock> getLocksByRelationName(ICheckoutable source, ICheckoutable target, String relation) 
	{
		return getLocksByName(null, source, target, relation);
	}

	/**
	 * Determina os bloqueios necessários para ajustar o relacionamento entre os dois objetos.
	 *
	 * @param source o objeto no lado da origem
	 * @param target o objeto no lado de destino, ou null
	 * @param relation o descritor do relacionamento
	 *
	 * @return conjunto dos bloqueios à serem emitidos
	 */
	public static EnumSet<Lock> detectAllNecessaryLocks(MDFObject source, MDFObject target, MDFRelationInfo relation)
	{
		return getLocksForRelation(source, target, relation);
	}

	/**
	 * Como {@link #detectAllNecessaryLocks(MDFObject, MDFObject, MDFRelationInfo)}, para a remoção do relacionamento
	 * quando <tt>isForRelationRemoval</tt> é verdadeiro.
	 */
	public static EnumSet<Lock> detectAllNecessaryLocks(MDFObject source, MDFObject target, MDFRelationInfo relation, boolean isForRelationRemoval)
	{
		return getLocksForRemoval(source, target, relation, isForRelationRemoval);
	}

	/**
	 * Verifica se o relacionamento pode ser alterado com um bloqueio compartilhado do objeto, isto é, se o lado da
	 * origem não exige bloqueio exclusivo.
	 */
	public static boolean isAllowedToChangeWithSharedLock(MDFObject object, MDFRelationInfo relation)
	{
		return isAllowedToChangeWithSharedLock(object, relation, null);
	}

	/**
	 * Como {@link #isAllowedToChangeWithSharedLock(MDFObject, MDFRelationInfo)}, considerando o objeto no outro lado.
	 */
	public static boolean isAllowedToChangeWithSharedLock(MDFObject object, MDFRelationInfo relation, Object target)
	{
		ICheckoutable targetObject = target instanceof ICheckoutable ? (ICheckoutable) target : null;
		return !getLocksForRelation(object, targetObject, relation).contains(Lock.SOURCE);
	}

	/**
	 * Verifica se o banco de dados do objeto dá suporte à bloqueio.
	 */
	public static boolean hasLockSupport(MDFObject mdfobject)
	{
		return supportsLocking(mdfobject);
	}

	/**
	 * Checks write access of a component, assuming nothing is locked, with authority management enabled.
	 *
	 * @param outermostPackage not null
	 * @param component component to be checked
	 * @param forRights rights to be checked
	 * @return whether the component grants the given rights if nothing is locked
	 */
	public static boolean hasWriteAccessUnlocked(MDFOutermostPackage outermostPackage, MDFClass component, String forRights)
	{
		// The cast requires an MDFOutermostPackageImpl. Authority management stays enabled only
		// inside this try block; closing the resource undoes it, even if the check throws.
		try (MDFOutermostPackageImpl.MDFAutoCloseable authorityEnabled = ((MDFOutermostPackageImpl)outermostPackage).execWithAuthorityManagementEnabled()){
			return component.hasWriteAccessIfNothingLocked(forRights);
		}
	}

	/**
	 * Verifica se <tt>MDFObject</tt> dá suporte à bloqueio.
	 *
	 * @param mdfobject       o objeto
	 *
	 * @return <tt>boolean</tt> 
	 */
	public static boolean supportsLocking(MDFObject mdfobject) 
	{
		// A missing database or missing support knowledge is treated as no lock support.
		IMDFModelAccess db = mdfobject.mdfGetOutermostPackage().getDB();
		
		if (db == null)
			return false;
		
		IModelAccessSupportKnowledge knowledge = db.getDatabaseSupportKnowledge();
		
		if (knowledge == null)
			return false;
		
		return knowledge.hasLockSupport();
	}

	/**
	 * Checks write access of an object with temporarily enabled authority.
	 *
	 * @param object the object
	 * @param forRights rights
	 *
	 * @return boolean 
	 */
	public static boolean hasWriteAccessWithAuthority(final MDFObject object, final String forRights) 
	{
		// The cast requires the outermost package to implement IAuthorityRepositoryService, or a
		// ClassCastException is thrown.
		IAuthorityRepositoryService outermostPackage = (IAuthorityRepositoryService)object.mdfGetOutermostPackage();

		return outermostPackage.runWithTemporaryEnabledAuthority(new ICallable<Boolean, RuntimeException>() {
			@Override
			public Boolean call() {
				return object.hasWriteAccess(forRights);
			}
		});
	}

	/**
	 * Verifica, com autoridade temporariamente habilitada, se falta ao objeto acesso de leitura.
	 *
	 * @param object o objeto
	 *
	 * @return <tt>boolean</tt> 
	 */
	public static boolean lacksReadAccess(MDFObject object) 
	{
		IAuthorityRepositoryService outermostPackage = (IAuthorityRepositoryService)object.mdfGetOutermostPackage();		
		
		// The check runs with authority temporarily enabled; closing the resource at the end of
		// the block ends it.
		try (MDFOutermostPackageImpl.MDFAutoCloseable authorityEnabled = outermostPackage.execWithTemporaryEnabledAuthority()){
			return !object.hasReadAccess();
		}
	}
}
