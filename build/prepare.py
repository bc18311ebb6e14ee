#!/usr/bin/env python3
"""Prepares the app module's sources and resources (run by app/pom.xml in generate-sources).

1. Copies src/main/java into target/java-src, less the files listed in build/left-out.txt (still out of the build)
   and build/generated-out.txt (Hilt's checked-in output, which its processors make again). With ALL_SOURCES=1 set,
   build/left-out.txt is ignored (check.sh --all).
2. Cleans the libraries' unpacked resources (aar-deps/target/aars) into what Debian's aapt (API 29 framework) reads:
   no <macro>, ids and odd dimens as <item>, no framework attrs or resources that API 29 lacks.
3. Runs aapt: R.java for the app and every library package, and target/resources.ap_ for Robolectric. As Android's
   build merges the manifest, its package becomes the application id (BuildConfig.APPLICATION_ID) while R and relative
   component names stay in the namespace, the source manifest's package.
"""
import hashlib, os, re, shutil, subprocess, sys

ROOT = os.path.dirname(os.path.dirname(os.path.abspath(__file__)))
TARGET = os.path.join(ROOT, 'app', 'target')
AARS = os.path.join(ROOT, 'aar-deps', 'target', 'aars')
FRAMEWORK = '/usr/share/android-framework-res/framework-res.apk'


def listed(name):
    with open(os.path.join(ROOT, 'build', name)) as f:
        return {l.split('#')[0].strip() for l in f} - {''}


def copy_sources():
    out = os.path.join(TARGET, 'java-src')
    shutil.rmtree(out, ignore_errors=True)
    skip = listed('generated-out.txt') | (set() if os.environ.get('ALL_SOURCES') else listed('left-out.txt'))
    src = os.path.join(ROOT, 'src', 'main', 'java')
    for d, _, files in os.walk(src):
        for f in files:
            rel = os.path.relpath(os.path.join(d, f), ROOT)
            if rel in skip or not f.endswith(('.kt', '.java')):
                continue
            dest = os.path.join(out, os.path.relpath(os.path.join(d, f), src))
            os.makedirs(os.path.dirname(dest), exist_ok=True)
            shutil.copy2(os.path.join(d, f), dest)


def hilt_shims():
    """For the quick check only (no kapt): a plain Hilt_X base for each Hilt entry point, so X compiles."""
    out = os.path.join(TARGET, 'java-src')
    for d, _, files in os.walk(out):
        for f in files:
            text = open(os.path.join(d, f), encoding='utf-8').read()
            for base, name in re.findall(r'@(?:AndroidEntryPoint|HiltAndroidApp)\((\w+)::class\)\s*(?:open |abstract )?class (\w+)', text):
                package = re.search(r'^package ([\w.]+)', text, re.M).group(1)
                imports = [l for l in text.splitlines() if l.startswith('import ') and l.endswith('.' + base)]
                with open(os.path.join(d, 'Hilt_%s.kt' % name), 'w') as shim:
                    shim.write('package %s\n%s\nabstract class Hilt_%s : %s()\n' % (package, '\n'.join(imports), name, base))


def framework_public():
    dump = subprocess.run(['aapt', 'dump', 'resources', FRAMEWORK], capture_output=True, text=True).stdout
    return set(re.findall(r'spec resource 0x\w+ android:(\w+/\w+): flags=0x40000000', dump))


def clean_library_res(public):
    out = os.path.join(TARGET, 'lib-res')
    stamp = os.path.join(out, 'stamp.txt')
    libs = sorted(l for l in os.listdir(AARS) if os.path.isdir(os.path.join(AARS, l, 'res'))
                  and os.listdir(os.path.join(AARS, l, 'res')))
    me = open(os.path.abspath(__file__)).read()
    key = "\n".join(libs) + hashlib.sha1(me.encode()).hexdigest()
    if os.path.exists(stamp) and open(stamp).read() == key:
        return libs + ['framework-attrs'], out
    shutil.rmtree(out, ignore_errors=True)
    macros, lstar = {}, set()
    for lib in libs:
        for d, _, files in os.walk(os.path.join(AARS, lib, 'res')):
            for f in files:
                if f.endswith('.xml') and os.path.basename(d).startswith('values'):
                    for name, value in re.findall(r'<macro name="([^"]+)">([^<]*)</macro>',
                                                  open(os.path.join(d, f), encoding='utf-8').read()):
                        macros[name] = value.strip()

    def android_attr(m):
        return m.group(0) if 'attr/' + m.group(1) in public else None

    for lib in libs:
        for d, _, files in os.walk(os.path.join(AARS, lib, 'res')):
            rel = os.path.relpath(d, os.path.join(AARS, lib))
            values = os.path.basename(d).startswith('values')
            for f in files:
                src = os.path.join(d, f)
                dest = os.path.join(out, lib, rel, f)
                os.makedirs(os.path.dirname(dest), exist_ok=True)
                if not f.endswith('.xml'):
                    shutil.copy2(src, dest)
                    continue
                t = open(src, encoding='utf-8').read()
                for _ in range(3):
                    t = re.sub(r'@macro/([\w.]+)', lambda m: macros.get(m.group(1), '@null'), t)
                if values:
                    t = re.sub(r'<!--.*?-->', '', t, flags=re.S)
                    t = re.sub(r'<macro name="[^"]+">[^<]*</macro>', '', t)
                    t = re.sub(r'<id name="([^"]+)"\s*/>', r'<item type="id" name="\1"/>', t)
                    t = re.sub(r'<id name="([^"]+)">\s*</id>', r'<item type="id" name="\1"/>', t)
                    t = re.sub(r'<dimen name="([^"]+)">([^<]*%)</dimen>', r'<item type="dimen" name="\1">\2</item>', t)

                    def styleable(m):
                        seen, body = set(), []
                        for a in re.finditer(r'<attr\b[^>]*?(/>|>.*?</attr>)', m.group(2), re.S):
                            text = a.group(0)
                            name = re.search(r'name="([^"]+)"', text).group(1)
                            if name.startswith('android:'):
                                if 'attr/' + name[8:] not in public:
                                    lstar.add(name[8:])
                                    name = 'android_' + name[8:]
                                text = '<attr name="%s"/>' % name
                            if name in seen:
                                continue
                            seen.add(name)
                            body.append(text)
                        return m.group(1) + '\n'.join(body) + '</declare-styleable>'
                    t = re.sub(r'(<declare-styleable[^>]*>)(.*?)</declare-styleable>', styleable, t, flags=re.S)
                    t = re.sub(r'<item name="android:(\w+)"[^>]*>.*?</item>',
                               lambda m: m.group(0) if 'attr/' + m.group(1) in public else '', t, flags=re.S)
                    t = re.sub(r'<item name="android:(\w+)"[^>]*/>',
                               lambda m: m.group(0) if 'attr/' + m.group(1) in public else '', t)
                else:
                    t = re.sub(r'="@id/', '="@+id/', t)
                    t = re.sub(r'\s+android:(\w+)="[^"]*"',
                               lambda m: m.group(0) if 'attr/' + m.group(1) in public else '', t)
                fallback = {'color': '#FF808080', 'dimen': '0dp'}

                def framework_ref(m):
                    kind, name = m.group(2), m.group(3)
                    if kind + '/' + name in public:
                        return m.group(0)
                    return fallback.get(kind, '@null')
                t = re.sub(r'([@?])android:(\w+)/(\w+)', framework_ref, t)
                t = re.sub(r'\?android:attr/(\w+)', lambda m: m.group(0) if 'attr/' + m.group(1) in public else '@null', t)
                open(dest, 'w', encoding='utf-8').write(t)
    extra = os.path.join(out, 'framework-attrs', 'res', 'values')
    os.makedirs(extra)
    with open(os.path.join(extra, 'attrs.xml'), 'w') as f:
        f.write('<resources>\n%s</resources>\n' % ''.join('  <attr name="android_%s" format="float"/>\n' % a
                                                        for a in sorted(lstar)))
    libs = libs + ['framework-attrs']
    open(stamp, 'w').write(key)
    return libs, out


def package_of(lib):
    manifest = os.path.join(AARS, lib, 'AndroidManifest.xml')
    if not os.path.exists(manifest):
        return None
    m = re.search(r'package="([^"]+)"', open(manifest, encoding='utf-8').read())
    return m.group(1) if m else None


def run_aapt(libs, res_root):
    r = os.path.join(TARGET, 'generated-sources', 'r')
    shutil.rmtree(r, ignore_errors=True)
    os.makedirs(r)
    packages = sorted({p for p in map(package_of, libs) if p} - {'app.iso.gk'})
    # API 29's aapt knows no service type newer than its framework (mediaProcessing, API 35): its copy leaves it out.
    manifest = os.path.join(TARGET, 'AndroidManifest.xml')
    with open(manifest, 'w', encoding='utf-8') as f:
        f.write(open(os.path.join(ROOT, 'src', 'main', 'AndroidManifest.xml'), encoding='utf-8').read().replace('|mediaProcessing', ''))
    cmd = ['aapt', 'package', '-f', '-m', '--auto-add-overlay', '--no-version-vectors',
           '-M', manifest, '-S', os.path.join(ROOT, 'src', 'main', 'res')]
    for lib in libs:
        cmd += ['-S', os.path.join(res_root, lib, 'res')]
    assets = os.path.join(ROOT, 'src', 'main', 'assets')
    if os.path.isdir(assets):
        cmd += ['-A', assets]
    build_config = open(os.path.join(ROOT, 'src', 'main', 'java', 'app', 'iso', 'gk', 'BuildConfig.java')).read()
    cmd += ['-I', FRAMEWORK, '-J', r, '--extra-packages', ':'.join(packages),
            '--rename-manifest-package', re.search(r'APPLICATION_ID = "([^"]+)"', build_config).group(1),
            '-F', os.path.join(TARGET, 'resources.ap_')]
    p = subprocess.run(cmd, capture_output=True, text=True)
    if p.returncode:
        sys.stderr.write(p.stderr)
        sys.exit('aapt failed')


def main():
    os.makedirs(TARGET, exist_ok=True)
    copy_sources()
    if os.environ.get('HILT_SHIMS'):
        hilt_shims()
    if '--sources-only' in sys.argv:
        return
    libs, res_root = clean_library_res(framework_public())
    run_aapt(libs, res_root)


if __name__ == '__main__':
    main()
