/*
 * Fills the six @Inject fields of ArticleViewController through Dagger's binding API. attach asks
 * the Linker for one binding per field type, and getDependencies reports those bindings so the
 * graph can link them. injectMembers then copies each binding's value into the matching field.
 * attach must run first, because until then every binding field is null. ArticleViewController's
 * constructor asks the application graph to inject itself before it reads any of these fields.
 */
package pl.evdedex.kuchnia.google.play.folioview.controller;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.content.MemoryManager;
import pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory;

/**
 * {@link dagger.internal.Binding} for injecting the properties of {@link ArticleViewController}
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController>
		implements MembersInjector<ArticleViewController> {
	/**
	 * Holds one binding per injected field; attach sets it and injectMembers reads it.
	 */
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<ViewFactory> _viewFactory;
	private Binding<FolioViewUtils> _folioViewUtils;
	private Binding<ThreadUtils> _threadUtils;
	private Binding<MemoryManager> _memoryManager;
	private Binding<NavigationController> _navController;

	public ArticleViewController$$InjectAdapter() {
		// The null provide key means this binding only injects fields into an existing
		// ArticleViewController and never constructs one; false marks it as not a singleton.
		super(null, "members/pl.evdedex.kuchnia.google.play.folioview.controller.ArticleViewController", false, ArticleViewController.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#attach(dagger.internal.Linker)
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		// Each key is the fully qualified name of the field's type, with
		// ArticleViewController.class passed as the requester.
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.folioview.controller.ViewControllerFactory", ArticleViewController.class);
		_viewFactory = (Binding<ViewFactory>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.utils.factories.ViewFactory", ArticleViewController.class);
		_folioViewUtils = (Binding<FolioViewUtils>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.folioview.controller.FolioViewUtils", ArticleViewController.class);
		_threadUtils = (Binding<ThreadUtils>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.utils.concurrent.ThreadUtils", ArticleViewController.class);
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.content.MemoryManager", ArticleViewController.class);
		_navController = (Binding<NavigationController>) linker.requestBinding(
				"pl.evdedex.kuchnia.google.play.folioview.controller.NavigationController", ArticleViewController.class);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.internal.Binding#getDependencies(java.util.Set, java.util.Set)
	 */
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Only the members-injection set is filled; getBindings is left unchanged because this
		// binding has no constructor dependencies.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_viewFactory);
		injectMembersBindings.add(_folioViewUtils);
		injectMembersBindings.add(_threadUtils);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_navController);
	}

	/**
	 * {@inheritDoc}
	 *
	 * @see dagger.MembersInjector#injectMembers(java.lang.Object)
	 */
	@Override
	public void injectMembers(ArticleViewController object) {
		// These fields are package-private in ArticleViewController, so this adapter in the same
		// package assigns them directly.
		object._controllerFactory = _controllerFactory.get();
		object._viewFactory = _viewFactory.get();
		object._folioViewUtils = _folioViewUtils.get();
		object._threadUtils = _threadUtils.get();
		object._memoryManager = _memoryManager.get();
		object._navController = _navController.get();
	}

}
