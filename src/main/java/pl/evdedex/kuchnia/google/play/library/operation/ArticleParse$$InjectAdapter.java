/*
 * Fills the injected fields of ArticleParse instances created elsewhere. Because no provide key is
 * given, the graph cannot construct ArticleParse itself. attach looks up five service bindings and
 * the members binding of the Operation superclass. injectMembers sets the five fields and then
 * hands the object to that superclass binding, so the Operation fields are filled as well. attach
 * must run before injectMembers, since the bindings are null until then.
 */
package pl.evdedex.kuchnia.google.play.library.operation;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader;
import pl.evdedex.kuchnia.google.play.logging.LoggingService;
import pl.evdedex.kuchnia.google.play.persistence.PersistenceManager;
import pl.evdedex.kuchnia.google.play.utils.FileUtils;
import pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory;

/**
 * A binding for {@code pl.evdedex.kuchnia.google.play.library.operation.ArticleParse} used to inject
 * its non-static fields.
 */
public final class ArticleParse$$InjectAdapter extends Binding<ArticleParse> implements MembersInjector<ArticleParse>
{
    private Binding<FolioXmlReader> _folioXmlReader;
    private Binding<StreamFactory> _streamFactory;
    private Binding<FileUtils> _fileUtils;
    private Binding<PersistenceManager> _persistenceManager;
    private Binding<LoggingService> _loggingService;
    private Binding<Operation> supertype;

    public ArticleParse$$InjectAdapter()
    {
        // The provide key is null, so only members injection is offered. false marks the binding
        // as not a singleton.
        super(null, "members/pl.evdedex.kuchnia.google.play.library.operation.ArticleParse", false, ArticleParse.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _folioXmlReader = (Binding<FolioXmlReader>)linker.requestBinding("pl.evdedex.kuchnia.google.play.foliomodel.parser.FolioXmlReader", ArticleParse.class);
        _streamFactory = (Binding<StreamFactory>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.factories.StreamFactory", ArticleParse.class);
        _fileUtils = (Binding<FileUtils>)linker.requestBinding("pl.evdedex.kuchnia.google.play.utils.FileUtils", ArticleParse.class);
        _persistenceManager = (Binding<PersistenceManager>)linker.requestBinding("pl.evdedex.kuchnia.google.play.persistence.PersistenceManager",
                ArticleParse.class);
        _loggingService = (Binding<LoggingService>)linker.requestBinding("pl.evdedex.kuchnia.google.play.logging.LoggingService", ArticleParse.class);
        // The members key targets the superclass. false lets Operation have no injected members of
        // its own, and true marks the request as a library binding.
        supertype = (Binding<Operation>)linker.requestBinding("members/pl.evdedex.kuchnia.google.play.library.operation.Operation", ArticleParse.class, false,
                true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        // Every dependency goes into the members set, and getBindings is left empty because no
        // constructor is injected.
        injectMembersBindings.add(_folioXmlReader);
        injectMembersBindings.add(_streamFactory);
        injectMembersBindings.add(_fileUtils);
        injectMembersBindings.add(_persistenceManager);
        injectMembersBindings.add(_loggingService);
        injectMembersBindings.add(supertype);
    }

    @Override
    public void injectMembers(ArticleParse object)
    {
        object._folioXmlReader = _folioXmlReader.get();
        object._streamFactory = _streamFactory.get();
        object._fileUtils = _fileUtils.get();
        object._persistenceManager = _persistenceManager.get();
        object._loggingService = _loggingService.get();
        // Done after the subclass fields, so the superclass members are filled on the same object
        // last.
        supertype.injectMembers(object);
    }
}
