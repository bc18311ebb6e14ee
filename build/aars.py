#!/usr/bin/env python3
"""Unpacks the libraries that aar-deps copied to target/deps: every AAR's res/, manifest and R.txt to target/aars/<name>/,
and the classes of every AAR (classes.jar, libs/*.jar) and plain jar merged into target/classes, so the app module
finds them all on one class path. Clashing META-INF/*.kotlin_module files are renamed per library and
META-INF/services/* files are concatenated."""
import io, os, shutil, sys, zipfile

target = sys.argv[1]
deps = os.path.join(target, 'deps')
classes = os.path.join(target, 'classes')
aars = os.path.join(target, 'aars')
stamp = os.path.join(target, 'unpacked.txt')
names = sorted(os.listdir(deps))
if os.path.exists(stamp) and open(stamp).read() == '\n'.join(names):
    sys.exit(0)
for d in (classes, aars):
    shutil.rmtree(d, ignore_errors=True)
    os.makedirs(d)


def merge(jar_bytes, lib):
    with zipfile.ZipFile(io.BytesIO(jar_bytes)) as z:
        for info in z.infolist():
            name = info.filename
            if info.is_dir() or name.upper().endswith(('.SF', '.RSA', '.DSA', 'MANIFEST.MF')) \
                    or name == 'module-info.class' or name.startswith('META-INF/versions/'):
                continue
            data = z.read(info)
            out = os.path.join(classes, name)
            if os.path.exists(out):
                if name.startswith('META-INF/services/'):
                    with open(out, 'ab') as f:
                        f.write(b'\n' + data)
                    continue
                if name.endswith('.kotlin_module'):
                    out = os.path.join(classes, 'META-INF', lib + '_' + os.path.basename(name))
                else:
                    continue
            os.makedirs(os.path.dirname(out), exist_ok=True)
            with open(out, 'wb') as f:
                f.write(data)


for n in names:
    p = os.path.join(deps, n)
    lib = n.rsplit('.', 1)[0]
    if n.endswith('.jar'):
        merge(open(p, 'rb').read(), lib)
        continue
    with zipfile.ZipFile(p) as z:
        for info in z.infolist():
            name = info.filename
            if name == 'classes.jar' or (name.startswith('libs/') and name.endswith('.jar')):
                merge(z.read(info), lib)
            elif name.startswith(('res/', 'assets/')) or name in ('AndroidManifest.xml', 'R.txt'):
                if not info.is_dir():
                    z.extract(info, os.path.join(aars, lib))
open(stamp, 'w').write('\n'.join(names))
